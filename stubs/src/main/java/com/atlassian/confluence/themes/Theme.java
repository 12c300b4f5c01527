/* Stand-in for Confluence: a theme, known by the complete key of its theme module (null for Confluence's default theme). */
package com.atlassian.confluence.themes;

public class Theme {
    private final String completeKey;

    public Theme(String completeKey) {
        this.completeKey = completeKey;
    }

    /** The module key: the part of the complete key after the colon; null for the default theme. */
    public String getModuleKey() {
        return completeKey == null ? null : completeKey.substring(completeKey.indexOf(':') + 1);
    }
}
