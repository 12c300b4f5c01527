/*
 * Removes the theme plugin named by the inherited getThemeName, then resets the theme caches;
 * validate adds an error for anyone who is not a Confluence administrator.
 */
package com.bravelix.theme.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.settings.ThemePlugin;

@SuppressWarnings("serial")
public class RemoveThemeAction extends BravelixActionSupport
	{
	@Override
	public String execute() throws Exception
		{
		try
			{
			ThemePlugin.removePlugin(getThemeName());
			}
		catch (Exception ex)
			{
			// On failure the exception message becomes the error and the caches are not reset.
			addActionError(ex.getMessage());
			return ERROR;
			}
		BravelixThemeSettings.resetCaches();
		return "success";
		}

	@Override
	public void validate()
		{
		super.validate();
		if( !Confluence.isConfluenceAdministrator())
			{
			addActionError(getText("config.insufficient.permissions"));
			}
		}
	}
