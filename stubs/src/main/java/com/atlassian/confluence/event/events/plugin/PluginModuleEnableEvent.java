/* Stand-in for Confluence: a module of a plug-in (known by its complete key) was enabled. */
package com.atlassian.confluence.event.events.plugin;

public class PluginModuleEnableEvent extends PluginEvent {
    public PluginModuleEnableEvent(Object source) {
        super(source);
    }
}
