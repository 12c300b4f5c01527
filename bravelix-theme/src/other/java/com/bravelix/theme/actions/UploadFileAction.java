/*
 * Accepts theme files from a multipart upload, moves each into the theme and appends its name to
 * the theme's file-name property, answering the uploader in JSON. The injected servlet request is
 * cast to MultiPartRequestWrapper, so execute() expects a multipart request. Filename, extension,
 * target file and name list come from inherited helpers.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.json.parser.JSONException;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.settings.ThemePlugin;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public class UploadFileAction extends AbstractThemeFileAction implements ServletRequestAware
	{
	protected HttpServletRequest servletRequest;

	
	/***********
	 * execute
	 * @return
	 * @throws JSONException
	 ************/
	public String execute() throws JSONException
		{
		// Every file in every file parameter is handled in order; the first failing file ends the
		// request with a JSON error, and files already moved stay in the theme.
		for (Iterator iterator = Collections.list(getMultiPartRequest().getFileParameterNames()).iterator(); iterator.hasNext();)
			{
			String parameterName = (String) iterator.next();
			File files[] = getMultiPartRequest().getFiles(parameterName);
			for (int i = 0; i < files.length; i++)
				{
				if (files[i] == null)
					{
					continue;
					}
				File file = files[i];
				// The client name at the same index is used; since endsWith is case-sensitive,
				// with extension css "logo.css" passes while "logo.CSS" fails.
				setFilename(getMultiPartRequest().getFileNames(parameterName)[i]);

				BravelixLog.log("Uploading: " + file.getAbsolutePath());

				if (!getFilename().endsWith("." + getFileExtension()))
					{
					return jsonError("Wrong file type. Must be ." + getFileExtension());
					}
				// An existing theme file is never overwritten; the upload stops with an error
				// instead.
				if (getThemeFile().exists())
					{
					return jsonError("File already exists in theme.");
					}
				try
					{
					// Move the uploaded file into the theme
					java.nio.file.Files.move(file.toPath(), getThemeFile().toPath());
					// The new name without extension is appended to the current list and saved
					// space-joined, e.g. "a b" plus "c" becomes "a b c".
					BravelixList filenames = new BravelixList(getFileNames());
					filenames.add(getFilenameWithoutExtension());
					ThemePlugin.apply(getThemeName(), getFileNamesProperty(), filenames.join(" "));
					// Reset cached theme settings
					BravelixThemeSettings.resetCaches();	
					}
				catch (Exception ex)
					{
					return jsonError(BravelixString.isSet(ex.getMessage()) 
						? ex.getMessage() : "Unable to upload " + getFilename());
					}			
				}
			}

		// Return JSON to tell the uploader that it succeeded
		return jsonSuccess();
		}
	
	


	public MultiPartRequestWrapper getMultiPartRequest()
		{
		return (MultiPartRequestWrapper) getServletRequest();
		}

	public HttpServletRequest getServletRequest()
		{
		return servletRequest;
		}

	public void setServletRequest(HttpServletRequest request)
		{
		this.servletRequest = request;
		}

	}
