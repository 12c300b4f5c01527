/* Stand-in for Confluence: an event about a plug-in. */
package com.atlassian.confluence.event.events.plugin;

import com.atlassian.event.Event;

public abstract class PluginEvent extends Event {
    protected PluginEvent(Object source) {
        super(source);
    }
}
