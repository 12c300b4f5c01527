/* Stand-in for Confluence: creates the object a module descriptor names by class. */
package com.atlassian.plugin.module;

import com.atlassian.plugin.ModuleDescriptor;

public interface ModuleFactory {
    <T> T createModule(String className, ModuleDescriptor<T> descriptor);
}
