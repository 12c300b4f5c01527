/* Stand-in for Confluence: the base of module descriptors; init reads the key, class and resources of the element. */
package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.plugin.module.ModuleFactory;

import org.dom4j.Element;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractModuleDescriptor<T> implements ModuleDescriptor<T> {
    protected String moduleClassName;
    protected ModuleFactory moduleFactory;
    private String key;
    private Plugin plugin;
    private String pluginKey;
    private final List<ResourceDescriptor> resourceDescriptors = new ArrayList<>();

    protected AbstractModuleDescriptor(ModuleFactory moduleFactory) {
        this.moduleFactory = moduleFactory;
    }

    public void init(Plugin plugin, Element element) throws PluginParseException {
        this.plugin = plugin;
        this.key = element.attributeValue("key");
        if (key == null) throw new PluginParseException("Module element <" + element.getName() + "> has no key");
        this.moduleClassName = element.attributeValue("class");
        Element root = element.getDocument() == null ? null : element.getDocument().getRootElement();
        // The plug-in key comes from the key attribute of the document's root element, where the
        // library takes it from the plug-in; with no document it is null, and getCompleteKey then
        // starts with "null:".
        this.pluginKey = root == null ? null : root.attributeValue("key");
        for (Object child : element.elements("resource")) {
            resourceDescriptors.add(new ResourceDescriptor((Element) child));
        }
    }

    public String getKey() {
        return key;
    }

    public String getCompleteKey() {
        return pluginKey + ":" + key;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public List<ResourceDescriptor> getResourceDescriptors() {
        return resourceDescriptors;
    }
}
