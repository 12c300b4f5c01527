/* Stand-in for Confluence: a plug-in was disabled. */
package com.atlassian.confluence.event.events.plugin;

public class PluginDisableEvent extends PluginEvent {
    public PluginDisableEvent(Object source) {
        super(source);
    }
}
