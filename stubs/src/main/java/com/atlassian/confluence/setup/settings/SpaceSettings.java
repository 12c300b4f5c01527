/* Stand-in for Confluence: the settings of one space. */
package com.atlassian.confluence.setup.settings;

public class SpaceSettings {
    private boolean disableLogo;

    public boolean isDisableLogo() {
        return disableLogo;
    }
}
