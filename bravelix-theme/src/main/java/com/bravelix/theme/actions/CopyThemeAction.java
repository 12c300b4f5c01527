/*
 * Copies an existing theme under a new name through ThemePlugin.copy and reports that new name as
 * the result; only Confluence administrators pass validate.
 */
package com.bravelix.theme.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.settings.ThemePlugin;

public class CopyThemeAction extends BravelixActionSupport
{
	protected String newThemeName;
	protected boolean force;
	
	@Override
	public String execute() throws Exception
	{
		try
		{
			// Any exception from the copy becomes an action error carrying its message and returns
			// ERROR, so the caches below are reset only after a copy that did not throw.
			ThemePlugin.copy(getThemeName(), getNewThemeName(), isForce());
			setResult(getNewThemeName());
		}
		catch (Exception ex)
		{
			addActionError(ex.getMessage());
			return ERROR;
		}

		BravelixThemeSettings.resetCaches();
		return SUCCESS;
	}

	public String getNewThemeName()
	{
		return newThemeName;
	}
	
	public boolean isForce()
	{
		return force;
	}
	
	public void setForce(boolean force)
	{
		this.force = force;
	}
	
	public void setNewThemeName(String newThemeName)
	{
		this.newThemeName = newThemeName;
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
