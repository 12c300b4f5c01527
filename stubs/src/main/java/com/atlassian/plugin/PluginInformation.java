/* Stand-in for Confluence: the plug-in-info element of a plug-in descriptor. */
package com.atlassian.plugin;

public class PluginInformation {
    private final String version;

    public PluginInformation(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
