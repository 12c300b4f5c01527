/*
 * Passes the bound useFullWidth flag to BravelixThemeSettings.setUserWantsFullWidth and reports
 * success; without a supplied value the flag is false.
 */
package com.bravelix.theme.actions;

import com.bravelix.theme.settings.BravelixThemeSettings;

@SuppressWarnings("serial")
public class SetFullWidthAction extends SettingsMenuItemAction
	{
	protected boolean useFullWidth;

	public String execute() throws Exception
		{
		// Save the full width setting.
		BravelixThemeSettings.setUserWantsFullWidth(getUseFullWidth());
		return "success";
		}

	/* Getters/Setters */

	public boolean getUseFullWidth()
		{
		return useFullWidth;
		}

	public void setUseFullWidth(boolean useFullWidth)
		{
		this.useFullWidth = useFullWidth;
		}
	}
