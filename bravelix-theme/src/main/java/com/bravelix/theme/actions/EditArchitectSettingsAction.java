/*
 * Stores the space that one architect page is taken from for the current space, choosing the
 * BravelixThemeSettings setter by the page title.
 */
package com.bravelix.theme.actions;

import com.bravelix.theme.settings.BravelixThemeSettings;

/**
 * Action to choose the space an architect page is pulled from.
 */
public class EditArchitectSettingsAction extends ArchitectAwarePageAction
{
	/**
	 * Key of the chosen source space, passed to the setter as given.
	 */
	protected String selected;

	public String execute() throws Exception
	{
		// The six titles are the same ones CreateArchitectPageAction handles. An unknown title
		// saves nothing but still returns SUCCESS, and the selected key is passed on unchecked,
		// null included.
		if (".bravelix.menu".equals(getArchitectPageTitle()))
		{
			BravelixThemeSettings.setMenuSpace(getSpace(), getSelected());
		}
		else if (".bravelix.header".equals(getArchitectPageTitle()))
		{
			BravelixThemeSettings.setHeaderSpace(getSpace(), getSelected());
		}
		else if (".bravelix.footer".equals(getArchitectPageTitle()))
		{
			BravelixThemeSettings.setFooterSpace(getSpace(), getSelected());
		}
		else if (".bravelix.banner".equals(getArchitectPageTitle()))
		{
			BravelixThemeSettings.setBannerSpace(getSpace(), getSelected());
		}
		else if (".bravelix.layout".equals(getArchitectPageTitle()))
		{
			BravelixThemeSettings.setLayoutSpace(getSpace(), getSelected());
		}
		else if (".bravelix.blog.layout".equals(getArchitectPageTitle()))
		{
			BravelixThemeSettings.setBlogLayoutSpace(getSpace(), getSelected());
		}
		return SUCCESS;
	}

	public String getSelected()
	{
		return selected;
	}

	public void setSelected(String selected)
	{
		this.selected = selected;
	}

}
