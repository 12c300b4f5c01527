/*
 * Reads a theme plugin module's XML element and keeps the resource location and the all-media CSS,
 * print CSS and script file lists named by its attributes, so other code can fetch them through
 * the getters. The plugin framework calls init with the element first. getModule then builds the
 * module class named in the descriptor through the module factory.
 */
package com.bravelix.theme.module;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.settings.BravelixThemeSettings;

import org.dom4j.Element;

public class BravelixThemeModuleDescriptor extends
    AbstractModuleDescriptor<BravelixThemePlugin> {
    public static final String BRAVELIX_RESOURCES_KEY = "bravelix-resources";
    public static final String CSS_ALL_MEDIA_KEY = "css-all";
    public static final String CSS_PRINT_MEDIA_KEY = "css-print";
    public static final String JAVASCRIPT_KEY = "scripts";

    protected String themePressResourceLocation;
    protected String cssAllMediaFileList;
    protected String cssPrintMediaFileList;
    protected String scriptsFileList;

    public BravelixThemeModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    public String getCssAllMediaFileList() {
        return cssAllMediaFileList;
    }

    public String getCssPrintMediaFileList() {
        return cssPrintMediaFileList;
    }

    @Override
    public BravelixThemePlugin getModule() {
        // Without a class name there is no module to build, so null is returned and the factory is
        // never called.
        return BravelixString.isSet(moduleClassName)
            ? moduleFactory
                .createModule(moduleClassName, this)
            : null;
    }

    public String getThemePressResourceLocation() {
        return themePressResourceLocation;
    }

    public String getScriptsFileList() {
        return scriptsFileList;
    }

    @Override
    public void init(Plugin plugin, Element element)
        throws PluginParseException {
        // The base class must parse the element first, because it sets the plugin, key and class
        // name that getModule relies on.
        super.init(plugin, element);
        setThemePressResourceLocation(element
            .attributeValue(BRAVELIX_RESOURCES_KEY));
        // An absent attribute leaves the matching list null.
        setCssAllMediaFileList(element.attributeValue(CSS_ALL_MEDIA_KEY));
        setCssPrintMediaFileList(element.attributeValue(CSS_PRINT_MEDIA_KEY));
        setScriptsFileList(element.attributeValue(JAVASCRIPT_KEY));
        // The caches are cleared only after the new lists are stored.
        BravelixThemeSettings.resetCaches();
    }

    public void setCssAllMediaFileList(String allMediaResources) {
        cssAllMediaFileList = allMediaResources;
    }

    public void setCssPrintMediaFileList(String printMediaResources) {
        cssPrintMediaFileList = printMediaResources;
    }

    public void setThemePressResourceLocation(String resources) {
        themePressResourceLocation = resources;
    }

    public void setScriptsFileList(String scriptsFileList) {
        this.scriptsFileList = scriptsFileList;
    }
}
