/*
 * Backs the theme designer view: execute only returns SUCCESS, and the getters load the
 * ThemeProperties for the given key on first use, then reuse them.
 */
package com.bravelix.theme.actions;

import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.settings.ThemeProperties;

import java.awt.image.BufferedImage;

public class LoadDesignerAction extends BravelixActionSupport {

	protected ThemeProperties themeProperties;
	protected String key;

	@Override
	public String execute() throws Exception {
		return SUCCESS;
	}

	public String getThemeNameFromProperties() {
		return getThemeProperties().getThemeName();
	}

	public ThemeProperties getThemeProperties() {
		if (themeProperties == null) {
			setThemeProperties(BravelixThemeSettings.getThemeProperties(getKey()));
		}
		return themeProperties;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Uses the inherited two-argument readImage with the theme name from the loaded properties
	 * rather than from the request.
	 */
	public BufferedImage readImage(String imageFileName) {
		return readImage(imageFileName, getThemeNameFromProperties());
	}

	protected void setThemeProperties(ThemeProperties themeProperties) {
		this.themeProperties = themeProperties;
	}

	public void setKey(String key) {
		this.key = key;
	}

}
