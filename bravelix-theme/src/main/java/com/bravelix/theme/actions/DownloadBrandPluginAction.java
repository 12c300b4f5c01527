/*
 * Zips a brand's contents and gives the result page a download path for the archive; only
 * Confluence administrators pass validate.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.theme.settings.ThemePlugin;

import java.io.File;

/**
 * Download a brand.
 */
public class DownloadBrandPluginAction extends ConfluenceActionSupport {

	protected String brandName;
	protected String downloadPath;

	/** Name of the brand to download. */
	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	@Override
	public String execute() throws Exception {
		File zipFile = ThemePlugin.zipThemeContents(getBrandName());
		// The zip's file path is converted to a download path, and a contentType query naming
		// application/zip is appended to it.
		String path = BravelixFile.prepareDownloadPath(zipFile.getPath()) + "?contentType=application/zip";
		setDownloadPath(path);
		// allowUserToDownload is called on the same zip file whose path was just stored.
		BravelixFile.allowUserToDownload(zipFile);
		return SUCCESS;
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("config.insufficient.permissions"));
		}
	}
	
	/** Download path. */
	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}
}
