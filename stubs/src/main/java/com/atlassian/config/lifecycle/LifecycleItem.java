/* Stand-in for Confluence: a lifecycle module; the host runs startup when it starts. */
package com.atlassian.config.lifecycle;

public interface LifecycleItem {
    void startup(LifecycleContext context) throws Exception;

    void shutdown(LifecycleContext context) throws Exception;
}
