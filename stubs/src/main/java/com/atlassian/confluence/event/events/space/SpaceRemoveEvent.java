/* Stand-in for Confluence: a space was removed. */
package com.atlassian.confluence.event.events.space;

import com.atlassian.event.Event;

public class SpaceRemoveEvent extends Event {
    public SpaceRemoveEvent(Object source) {
        super(source);
    }
}
