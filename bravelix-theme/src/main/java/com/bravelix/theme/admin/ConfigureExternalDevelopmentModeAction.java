/*
 * Backs a space-level admin form that turns a theme's external development mode on or off and sets
 * where its external files are. configThemeDev returns INPUT to show the form. While the form
 * renders, the view reads the stored values, theme descriptors, icons and file checks through the
 * helper methods that take a key or descriptor. On submit, the setters receive themeKey,
 * externalLocation and shouldUseThemeDevEnv, and execute stores the last two under that key in
 * ExternalDevelopmentModeSettings.
 */
package com.bravelix.theme.admin;

import com.atlassian.confluence.plugin.descriptor.ThemeModuleDescriptor;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.util.LayoutHelper;
import com.atlassian.spring.container.ContainerManager;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;

import java.util.List;

public class ConfigureExternalDevelopmentModeAction extends AbstractSpaceAction {

	/**
	 * Both form values start as empty strings, so execute stores an empty string for any value the
	 * request leaves out.
	 */
	protected String shouldUseThemeDevEnv = "";
	protected String externalLocation = "";
	/**
	 * Has no default; execute passes whatever was set, including null, as the settings key.
	 */
	protected String themeKey;

	public String getThemeKey() {
		return themeKey;
	}

	public void setThemeKey(String aThemeKey) {
		themeKey = aThemeKey;
	}

	/**
	 * Only selects the input view; nothing is read or written here.
	 */
	public String configThemeDev() throws Exception {
		return INPUT;
	}

	public String getConfiguredExternalLocation(String themeKey) {
		return ExternalDevelopmentModeSettings.getExternalLocation(themeKey);
	}

	public String configuredToUseThemeDevEnv(String themeKey) {
		return ExternalDevelopmentModeSettings.shouldUseThemeDevEnv(themeKey);
	}

	/**
	 * Writes location and flag as given, with no validation, then reports success.
	 */
	public String execute() throws Exception {
		ExternalDevelopmentModeSettings.setExternalLocation(
				getThemeKey(), getExternalLocation());
		ExternalDevelopmentModeSettings.setUseThemeDevEnv(
				getThemeKey(), getShouldUseThemeDevEnv());
		return "success";
	}

	/**
	 * Looks the component up by name in the Spring container on every call and casts it.
	 */
	public static LayoutHelper getLayoutHelper() {
		return (LayoutHelper) ContainerManager.getComponent( "layoutHelper" );
	}

	public boolean hasIcon(ThemeModuleDescriptor aDescriptor) {
		return getLayoutHelper().hasIcon( aDescriptor );
	}

	public boolean hasValidExternalFiles(String aThemeKey) {
		return ExternalDevelopmentMode.hasValidExternalFiles(aThemeKey);
	}

	public boolean isZen(ThemeModuleDescriptor aDescriptor) {
		return ExternalDevelopmentMode.isZen(aDescriptor);
	}

	@SuppressWarnings("rawtypes")
	public List getAvailableThemeDescriptors() {
		return ExternalDevelopmentMode.getAvailableThemeDescriptors();
	}

	public String getExternalLocation() {
		return externalLocation;
	}

	public String getShouldUseThemeDevEnv() {
		return shouldUseThemeDevEnv;
	}

	public void setExternalLocation(String aExternalLocation) {
		externalLocation  = aExternalLocation;
	}

	public void setShouldUseThemeDevEnv(String aShouldUseThemeDevEnvValue) {
		shouldUseThemeDevEnv = aShouldUseThemeDevEnvValue;
	}
}
