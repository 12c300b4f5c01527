/* Stand-in for Confluence: a theme, known by the complete key of its theme module. */
package com.atlassian.confluence.themes;

public class Theme {
    private final String completeKey;

    public Theme(String completeKey) {
        this.completeKey = completeKey;
    }

    /** The module key: the part of the complete key after the colon. */
    public String getModuleKey() {
        return completeKey.substring(completeKey.indexOf(':') + 1);
    }
}
