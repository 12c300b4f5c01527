/* Stand-in for Confluence: a module of a plug-in (known by its complete key) was disabled. */
package com.atlassian.confluence.event.events.plugin;

public class PluginModuleDisableEvent extends PluginEvent {
    public PluginModuleDisableEvent(Object source) {
        super(source);
    }
}
