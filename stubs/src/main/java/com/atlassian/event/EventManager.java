/* Stand-in for Confluence: the host's event manager (component "eventManager"); publishes events to the registered listeners. */
package com.atlassian.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventManager {
    private final Map<String, EventListener> listeners = new ConcurrentHashMap<>();

    public void registerListener(String key, EventListener listener) {
        listeners.put(key, listener);
    }

    /** Hands the event once to each listener that handles its class or a superclass of it. */
    public void publishEvent(Event event) {
        for (EventListener listener : listeners.values()) {
            for (Class<?> handled : listener.getHandledEventClasses()) {
                if (handled.isInstance(event)) {
                    listener.handleEvent(event);
                    break;
                }
            }
        }
    }
}
