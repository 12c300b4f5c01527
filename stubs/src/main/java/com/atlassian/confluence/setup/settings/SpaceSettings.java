/* Stand-in for Confluence: the settings of one space. */
package com.atlassian.confluence.setup.settings;

public class SpaceSettings {
    private final String spaceKey;
    private boolean disableLogo;

    public SpaceSettings(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public boolean isDisableLogo() {
        return disableLogo;
    }

    public void setDisableLogo(boolean disableLogo) {
        this.disableLogo = disableLogo;
    }
}
