/* Stand-in for Confluence: where the web application runs (context path) and where its home folder is. */
package com.atlassian.confluence.setup;

import java.io.File;

public class BootstrapManager {
    private final String webAppContextPath;
    private final File confluenceHome;
    private volatile boolean setupComplete;

    public BootstrapManager(String webAppContextPath, File confluenceHome) {
        this.webAppContextPath = webAppContextPath;
        this.confluenceHome = confluenceHome;
    }

    public String getWebAppContextPath() {
        return webAppContextPath;
    }

    public String getConfluenceHome() {
        return confluenceHome.getAbsolutePath();
    }

    /** Whether the host has finished setting up (its content is in place). */
    public boolean isSetupComplete() {
        return setupComplete;
    }

    public void setSetupComplete(boolean setupComplete) {
        this.setupComplete = setupComplete;
    }
}
