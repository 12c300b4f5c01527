/* Stand-in for Confluence: an event about a plug-in, known by its key. */
package com.atlassian.confluence.event.events.plugin;

import com.atlassian.event.Event;

public abstract class PluginEvent extends Event {
    private final String pluginKey;

    protected PluginEvent(Object source, String pluginKey) {
        super(source);
        this.pluginKey = pluginKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }
}
