package com.bravelix.theme.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.settings.ThemePlugin;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

@SuppressWarnings("serial")
public class UploadThemeAction extends BravelixActionSupport implements
		ServletRequestAware
	{

	// TODO If the ZIP file is not a theme, remove it as an uninstalled add-on.

	protected HttpServletRequest servletRequest;

	@Override
	public String execute() throws Exception
		{
		// Walks every file parameter and every file under it, so one request may install several
		// plugins.
		for (Iterator iterator = Collections.list(
			getMultiPartRequest().getFileParameterNames()).iterator(); iterator.hasNext();)
			{
			String parameterName = (String) iterator.next();
			File files[] = getMultiPartRequest().getFiles(parameterName);
			for (int i = 0; i < files.length; i++)
				{
				if (files[i] != null)
					{
					// The uploaded plugin.
					File pluginFile = files[i];

					// The name of the uploaded plugin.
					String filename = getMultiPartRequest().getFileNames(
						parameterName)[i];

					BravelixLog.log("Uploading: " + pluginFile.getAbsolutePath());

					// A file that fails this check ends the request like a failed upload below,
					// and is not installed.
					if (!filename.endsWith(".zip"))
						{
						addActionError(
							"Theme plug-ins must be .zip files.", filename);
						return "error";
						}
					try
						{
						ThemePlugin.uploadThemePlugin(pluginFile, filename);
						String themeName = BravelixFile.nameWithoutExtension(filename);
						// The result is the file name without its extension, e.g. "dark.zip" gives
						// "dark"; with several files, the last one to succeed wins.
						setResult(themeName);
						}
					catch (Exception ex)
						{
						addActionError(BravelixString.isSet(ex.getMessage()) ?
								ex.getMessage() : "Unable to read " + filename);
						// The first failure ends the whole request, so themes and caches are not
						// reset.
						return "error";
						}
					}
				}
			}

		// TODO Find a way to refresh the add-ons pane in the app.

		// Reset themes.
		ThemePlugin.resetThemes();

		// Reset the theme caches so the new theme can be seen.
		BravelixThemeSettings.resetCaches();

		return "success";
		}

	/** The servlet request as a multipart request. */
	public MultiPartRequestWrapper getMultiPartRequest()
		{
		// Assumes the request is multipart; any other request type fails this cast with a
		// ClassCastException.
		return (MultiPartRequestWrapper) getServletRequest();
		}

	/* Getters/Setters */

	public HttpServletRequest getServletRequest()
		{
		return servletRequest;
		}

	/** From ServletRequestAware interface to get the request. */
	public void setServletRequest(HttpServletRequest request)
		{
		servletRequest = request;
		}

	@Override
	public void validate()
		{
		super.validate();
		// Only Confluence administrators may upload a theme.
		if (!Confluence.isConfluenceAdministrator())
			{
			addActionError(getText("config.insufficient.permissions"));
			}
		}
	}
