/* Stand-in for Confluence: a plug-in was installed. */
package com.atlassian.confluence.event.events.plugin;

public class PluginInstallEvent extends PluginEvent {
    public PluginInstallEvent(Object source) {
        super(source);
    }
}
