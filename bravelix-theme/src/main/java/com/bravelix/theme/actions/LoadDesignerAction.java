/*
 * Base action for the theme designer: the key selects a theme's properties, and readImage loads an
 * image from the theme named in those properties; execute itself only reports success.
 */
package com.bravelix.theme.actions;

import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.settings.ThemeProperties;

import java.awt.image.BufferedImage;

@SuppressWarnings("serial")
public class LoadDesignerAction extends BravelixActionSupport
	{
	protected ThemeProperties bravelixProperties;
	protected String key;

	@Override
	public String execute() throws Exception
		{
		return "success";
		}

	public String getThemeNameFromProperties()
		{
		return getBravelixProperties().getThemeName();
		}

	public ThemeProperties getBravelixProperties()
		{
		// Loaded once from BravelixThemeSettings and cached, so key must be set before the first
		// call; a later key change does not reload.
		if (bravelixProperties == null)
			{
			setBravelixProperties(BravelixThemeSettings.getBravelixProperties(getKey()));
			}
		return bravelixProperties;
		}

	public String getKey()
		{
		return key;
		}

	public BufferedImage readImage(String imageFileName)
		{
		return readImage(imageFileName, getThemeNameFromProperties());
		}

	protected void setBravelixProperties(ThemeProperties bravelixProperties)
		{
		this.bravelixProperties = bravelixProperties;
		}

	public void setKey(String key)
		{
		this.key = key;
		}

	}
