/* Stand-in for Confluence: the logo a space shows: its own (custom) or the site's (global), maybe the default. */
package com.atlassian.confluence.spaces;

public class SpaceLogo {
    public static final String DEFAULT_LOGO_PATH = "/images/logo/default-space-logo.png";
    private final String downloadPath;
    private final boolean custom;

    public SpaceLogo(String downloadPath, boolean custom) {
        this.downloadPath = downloadPath;
        this.custom = custom;
    }

    public boolean isCustomLogo() {
        return custom;
    }

    public boolean isGlobalLogo() {
        return !custom;
    }

    public boolean isDefaultLogo() {
        return DEFAULT_LOGO_PATH.equals(downloadPath);
    }
}
