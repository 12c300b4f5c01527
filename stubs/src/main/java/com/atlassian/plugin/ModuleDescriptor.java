/* Stand-in for Confluence: a module of a plug-in, created from one element of its descriptor. */
package com.atlassian.plugin;

public interface ModuleDescriptor<T> {
    T getModule();
}
