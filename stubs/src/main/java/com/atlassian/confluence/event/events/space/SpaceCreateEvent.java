/* Stand-in for Confluence: a space was created. */
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.event.Event;

public class SpaceCreateEvent extends Event {
    private final Space space;

    public SpaceCreateEvent(Object source, Space space) {
        super(source);
        this.space = space;
    }

    public Space getSpace() {
        return space;
    }
}
