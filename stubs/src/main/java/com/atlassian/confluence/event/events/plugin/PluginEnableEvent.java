/* Stand-in for Confluence: a plug-in was enabled. */
package com.atlassian.confluence.event.events.plugin;

public class PluginEnableEvent extends PluginEvent {
    public PluginEnableEvent(Object source) {
        super(source);
    }
}
