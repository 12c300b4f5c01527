/* Stand-in for Confluence: a plug-in was uninstalled. */
package com.atlassian.confluence.event.events.plugin;

public class PluginUninstallEvent extends PluginEvent {
    public PluginUninstallEvent(Object source) {
        super(source);
    }
}
