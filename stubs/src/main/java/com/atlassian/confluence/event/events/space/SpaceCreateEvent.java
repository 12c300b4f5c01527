/* Stand-in for Confluence: a space was created. */
package com.atlassian.confluence.event.events.space;

import com.atlassian.event.Event;

public class SpaceCreateEvent extends Event {
    public SpaceCreateEvent(Object source) {
        super(source);
    }
}
