/* Stand-in for Confluence: the site's global settings. */
package com.atlassian.confluence.setup.settings;

public class Settings {
    private String baseUrl;
    private String siteTitle = "Confluence";
    private String siteHomePage;
    private boolean disableLogo;

    /** The site's address, without a trailing slash. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getSiteTitle() {
        return siteTitle;
    }

    public void setSiteTitle(String siteTitle) {
        this.siteTitle = siteTitle;
    }

    /** The key of the space whose home page is the site's home page; null for the dashboard. */
    public String getSiteHomePage() {
        return siteHomePage;
    }

    public void setSiteHomePage(String siteHomePage) {
        this.siteHomePage = siteHomePage;
    }

    public boolean isDisableLogo() {
        return disableLogo;
    }
}
