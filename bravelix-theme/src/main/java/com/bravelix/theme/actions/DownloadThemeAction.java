/*
 * Follows the same flow as the brand download but keys on the inherited theme name: the theme is
 * zipped, a download path ending in an application/zip content type is built, and the file is
 * passed to BravelixFile.allowUserToDownload.
 */
package com.bravelix.theme.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.theme.settings.ThemePlugin;

import java.io.File;

public class DownloadThemeAction extends BravelixActionSupport
{
	protected String downloadPath;

	@Override
	public String execute() throws Exception
	{
		File file = ThemePlugin.zipThemeContents(getThemeName());
		String path = BravelixFile.prepareDownloadPath(file.getPath()) + 
			"?contentType=application/zip";
		setDownloadPath(path);
		BravelixFile.allowUserToDownload(file);
		return SUCCESS;
	}

	@Override
	public void validate()
	{
		super.validate();
		// Only Confluence administrators pass; everyone else gets the insufficient permissions
		// error.
		if ( ! Confluence.isConfluenceAdministrator())
		{
			addActionError(getText("config.insufficient.permissions"));
		}
	}
	
	public String getDownloadPath()
	{
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath)
	{
		this.downloadPath = downloadPath;
	}
}
