/* Stand-in for Confluence: a listener gets each published event that is an instance of a class it handles. */
package com.atlassian.event;

public interface EventListener {
    void handleEvent(Event event);

    @SuppressWarnings("rawtypes")
    Class[] getHandledEventClasses();
}
