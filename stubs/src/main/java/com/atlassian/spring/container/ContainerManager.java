/* Stand-in for Confluence: the host's component container, filled by the host program at start. */
package com.atlassian.spring.container;

public class ContainerManager {
    private static final ContainerManager INSTANCE = new ContainerManager();
    private final ContainerContext containerContext = new ContainerContext();

    public static ContainerManager getInstance() {
        return INSTANCE;
    }

    public static Object getComponent(String name) {
        return INSTANCE.containerContext.getComponent(name);
    }

    public ContainerContext getContainerContext() {
        return containerContext;
    }
}
