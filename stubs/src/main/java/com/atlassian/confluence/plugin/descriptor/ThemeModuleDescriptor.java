/* Stand-in for Confluence: the theme module of a plug-in descriptor (its layouts and resources). */
package com.atlassian.confluence.plugin.descriptor;

import com.atlassian.confluence.themes.Theme;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;

import org.dom4j.Element;

import java.util.ArrayList;
import java.util.List;

public class ThemeModuleDescriptor extends AbstractModuleDescriptor<Theme> {
    private final List<String> layoutKeys = new ArrayList<>();

    public ThemeModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    /** Also reads the theme's layouts: each &lt;layout key="plugin:module"/&gt; names a layout module. */
    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);
        for (Object layout : element.elements("layout")) layoutKeys.add(((Element) layout).attributeValue("key"));
    }

    /** The complete keys of the theme's layout modules. */
    public List<String> getLayoutKeys() {
        return layoutKeys;
    }

    public Theme getModule() {
        return new Theme(getCompleteKey());
    }
}
