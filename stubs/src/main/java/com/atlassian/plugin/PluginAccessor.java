/* Stand-in for Confluence: the loaded plug-ins' modules and resources (component "pluginAccessor"). */
package com.atlassian.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PluginAccessor {
    private final List<ModuleDescriptor<?>> descriptors;

    /** Reads the given list of module descriptors as the host fills it. */
    public PluginAccessor(List<ModuleDescriptor<?>> descriptors) {
        this.descriptors = descriptors;
    }

    /** A resource of any enabled plug-in, or null. */
    public InputStream getDynamicResourceAsStream(String name) {
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
    }

    public <D extends ModuleDescriptor<?>> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass) {
        List<D> found = new ArrayList<>();
        for (ModuleDescriptor<?> descriptor : descriptors) {
            if (descriptorClass.isInstance(descriptor)) found.add(descriptorClass.cast(descriptor));
        }
        return found;
    }
}
