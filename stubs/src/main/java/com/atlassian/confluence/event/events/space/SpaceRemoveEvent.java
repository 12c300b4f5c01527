/* Stand-in for Confluence: a space was removed. */
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.event.Event;

public class SpaceRemoveEvent extends Event {
    private final Space space;

    public SpaceRemoveEvent(Object source, Space space) {
        super(source);
        this.space = space;
    }

    public Space getSpace() {
        return space;
    }
}
