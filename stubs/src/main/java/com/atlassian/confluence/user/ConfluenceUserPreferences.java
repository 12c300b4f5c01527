/* Stand-in for Confluence: a user's preferences, read from the user's property set. */
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.TimeZone;
import com.opensymphony.module.propertyset.PropertySet;

public class ConfluenceUserPreferences {
    public static final String TIME_ZONE_KEY = "confluence.user.time.zone";
    private final PropertySet propertySet;

    /** The preferences of anonymous users have no property set. */
    public ConfluenceUserPreferences(PropertySet propertySet) {
        this.propertySet = propertySet;
    }

    /** The user's chosen time zone, or the server's. */
    public TimeZone getTimeZone() {
        String id = propertySet == null ? null : propertySet.getString(TIME_ZONE_KEY);
        return id == null ? TimeZone.getDefault() : TimeZone.getInstance(id);
    }
}
