/*
 * Records a theme choice through BravelixThemeSettings.setTheme, for a space or with no space key,
 * depending on the useSiteTheme flag; validate admits only Confluence administrators.
 */
package com.bravelix.theme.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.settings.ThemeProperties;

public class ChooseThemeAction extends BravelixActionSupport
{
	protected boolean useSiteTheme;
	
	/** If value is true, use site theme. */
	public boolean isUseSiteTheme()
	{
		return useSiteTheme;
	}
	
	/** If value is true, use site theme. */
	public void setUseSiteTheme(boolean useSiteTheme)
	{
		this.useSiteTheme = useSiteTheme;
	}
	
	@Override
	public String execute() throws Exception
	{
		return SUCCESS;
	}

	public String setTheme() throws Exception
	{
		// When useSiteTheme is true, null is passed in place of the space key, so the theme name
		// is set with no space.
		String spaceKey = isUseSiteTheme() ? null : getSpaceKey();
		BravelixThemeSettings.setTheme(spaceKey, getThemeName());
		return SUCCESS;
	}
	
	public String useSiteTheme() throws Exception
	{
		// Here the flag picks the name rather than the key: true passes an empty name and false
		// passes the default theme name, always with the current space key.
		String themeName = isUseSiteTheme() ? "" : ThemeProperties.getDefaultThemeName();
		BravelixThemeSettings.setTheme(getSpaceKey(), themeName);
		return SUCCESS;
	}

	@Override
	public void validate()
	{
		super.validate();
		if ( ! Confluence.isConfluenceAdministrator())
		{
			addActionError(getText("config.insufficient.permissions"));
		}
	}
}
