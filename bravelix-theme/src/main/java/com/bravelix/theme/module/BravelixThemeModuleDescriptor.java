/*
 * Holds the settings of one theme module, read from its plugin XML element: a resource location
 * and three file-list strings, one each for all-media CSS, print CSS and scripts. init first lets
 * the base descriptor parse the element. It then copies the four attributes into fields and
 * finally resets the theme-settings caches. The getters return the raw attribute strings without
 * parsing them, while getModule builds the module object through the module factory on every call.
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

	protected String zenResourceLocation;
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
		// Returns null when moduleClassName is not set, so callers must cope with a descriptor
		// that has no module object. Otherwise the factory is asked for a module on each call
		// rather than once.
		return BravelixString.isSet(moduleClassName) ? moduleFactory.createModule(moduleClassName, this) : null;
	}
	
	public String getZenResourceLocation() {
		return zenResourceLocation;
	}

	public String getScriptsFileList() {
		return scriptsFileList;
	}

	@Override
	public void init(Plugin plugin, Element element) throws PluginParseException {
		super.init(plugin, element);
		// dom4j returns null for an attribute missing from the element, so any of these four
		// fields may be null.
		setZenResourceLocation(element.attributeValue(BRAVELIX_RESOURCES_KEY));
		setCssAllMediaFileList(element.attributeValue(CSS_ALL_MEDIA_KEY));
		setCssPrintMediaFileList(element.attributeValue(CSS_PRINT_MEDIA_KEY));
		setScriptsFileList(element.attributeValue(JAVASCRIPT_KEY));
		// Runs only after all four fields are set, so anything rebuilt from the cleared caches can
		// see this descriptor's new values.
		BravelixThemeSettings.resetCaches();
	}

	public void setCssAllMediaFileList(String cssAllMediaFileList) {
		this.cssAllMediaFileList = cssAllMediaFileList;
	}

	public void setCssPrintMediaFileList(String cssPrintMediaFileList) {
		this.cssPrintMediaFileList = cssPrintMediaFileList;
	}

	public void setZenResourceLocation(String resources) {
		this.zenResourceLocation = resources;
	}

	public void setScriptsFileList(String scriptsFileList) {
		this.scriptsFileList = scriptsFileList;
	}

}
