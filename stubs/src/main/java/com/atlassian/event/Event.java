/* Stand-in for Confluence: an event the host publishes to the listeners. */
package com.atlassian.event;

import java.util.EventObject;

public class Event extends EventObject {
    public Event(Object source) {
        super(source);
    }
}
