/* Stand-in for Confluence: a module of a plug-in, created from one element of its descriptor. */
package com.atlassian.plugin;

import com.atlassian.plugin.elements.ResourceDescriptor;

import java.util.List;

public interface ModuleDescriptor<T> {
    String getKey();

    String getCompleteKey();

    Plugin getPlugin();

    T getModule();

    List<ResourceDescriptor> getResourceDescriptors();
}
