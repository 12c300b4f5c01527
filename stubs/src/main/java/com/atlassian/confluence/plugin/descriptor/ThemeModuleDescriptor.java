/* Stand-in for Confluence: the theme module of a plug-in descriptor (its layouts and resources). */
package com.atlassian.confluence.plugin.descriptor;

import com.atlassian.confluence.themes.Theme;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;

public class ThemeModuleDescriptor extends AbstractModuleDescriptor<Theme> {
    public ThemeModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    public Theme getModule() {
        return new Theme(getCompleteKey());
    }
}
