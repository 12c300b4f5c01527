/* Stand-in for Confluence: the named components of the host, and creation of beans by class. */
package com.atlassian.spring.container;

import java.lang.reflect.Method;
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

    /** Creates an object of the class with its no-argument constructor and autowires it. */
    public Object createComponent(Class<?> clazz) {
        try {
            Object component = clazz.getDeclaredConstructor().newInstance();
            autowireComponent(component);
            return component;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), ex);
        }
    }

    /** Hands each component to the object's setter of the component's name: "pageManager" to setPageManager. */
    public void autowireComponent(Object object) {
        for (Method method : object.getClass().getMethods()) {
            String name = method.getName();
            if (!name.startsWith("set") || name.length() < 4 || method.getParameterCount() != 1) continue;
            Object component = components.get(Character.toLowerCase(name.charAt(3)) + name.substring(4));
            if (component == null || !method.getParameterTypes()[0].isInstance(component)) continue;
            try {
                method.invoke(object, component);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot set " + name + " of " + object.getClass().getName(), ex);
            }
        }
    }
}
