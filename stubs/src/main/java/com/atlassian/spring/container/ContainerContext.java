/* Stand-in for Confluence: the named components of the host, and creation of beans by class. */
package com.atlassian.spring.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContainerContext {
    private final Map<String, Object> components = new ConcurrentHashMap<>();

    public Object getComponent(String name) {
        return components.get(name);
    }

    public void putComponent(String name, Object component) {
        components.put(name, component);
    }

    /** Creates an object of the class with its no-argument constructor. */
    public Object createComponent(Class<?> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), ex);
        }
    }
}
