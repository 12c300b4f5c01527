/* Stand-in for Confluence: publishes an event of the host (a page saved, a space created) through the container's event manager. */
package standin;

import com.atlassian.event.Event;
import com.atlassian.event.EventManager;
import com.atlassian.spring.container.ContainerManager;

public class HostEvents {
    /** Publishes the event; without a started host there is no event manager and nobody to tell. */
    public static void publish(Event event) {
        EventManager eventManager = (EventManager) ContainerManager.getComponent("eventManager");
        if (eventManager != null) eventManager.publishEvent(event);
    }
}
