/* Stand-in for Confluence: a time zone a user can choose, with its i18n key and its offset from GMT. */
package com.atlassian.confluence.core;

public class TimeZone {
    private final java.util.TimeZone zone;

    private TimeZone(java.util.TimeZone zone) {
        this.zone = zone;
    }

    /** The zone with that ID; an unknown ID gives GMT, as java.util.TimeZone does. */
    public static TimeZone getInstance(String id) {
        return new TimeZone(java.util.TimeZone.getTimeZone(id));
    }

    /** The server's time zone. */
    public static TimeZone getDefault() {
        return new TimeZone(java.util.TimeZone.getDefault());
    }

    public String getID() {
        return zone.getID();
    }

    /** "timezone.zone." and the ID in lower case, slashes as dots: "timezone.zone.europe.berlin". */
    public String getMessageKey() {
        return "timezone.zone." + zone.getID().toLowerCase().replace('/', '.');
    }

    /** The standard offset from GMT, such as "+01:00" or "-05:30". */
    public String getDisplayOffset() {
        int minutes = Math.abs(zone.getRawOffset()) / 60000;
        return String.format("%s%02d:%02d", zone.getRawOffset() < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }
}
