/* Stand-in for Confluence: what the host hands to lifecycle items at start and stop. */
package com.atlassian.config.lifecycle;

public interface LifecycleContext {
}
