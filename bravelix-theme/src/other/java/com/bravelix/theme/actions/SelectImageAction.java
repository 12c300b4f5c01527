/*
 * Theme-designer action that uploads an image into the current theme's image folder, deletes one
 * by name, and reports a chosen image's size. upload() takes the first file of a multipart
 * request, strips any client path from its name, requires a plain name, then copies it to
 * ThemePlugin.getImageLocation for the theme. The image and the name list are cached in fields per
 * action instance.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.xwork.FileUploadUtils;
import com.atlassian.xwork.FileUploadUtils.FileUploadException;
import com.atlassian.xwork.FileUploadUtils.UploadedFile;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.settings.ThemePlugin;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class SelectImageAction extends LoadDesignerAction
	{
	protected String imageName;
	protected BufferedImage bufferedImage;
	protected List<String> themeImages;

	/*********
	 * upload
	 * @return
	 *********/
	public String upload()
		{
		// Without a multipart request there is no file to read, so the input result is returned.
		if (!(ServletActionContext.getRequest() instanceof MultiPartRequestWrapper))
			{
			return "input";
			}
		return handleUploadedFile((MultiPartRequestWrapper) ServletActionContext.getRequest());
		}


	/*****************************
	 * handleUploadedFile
	 * @param multiWrapper
	 * @return
	 ******************************/
	private String handleUploadedFile(MultiPartRequestWrapper multiWrapper)
		{
		UploadedFile uploadedFile = null;
		try
			{
			uploadedFile = getUploadedFile(multiWrapper);
			}
		catch (FileUploadException e)
			{
			String[] errors = e.getErrors();
			for (int j = 0; j < errors.length; j++)
				{
				addActionError(GeneralUtil.getUploadFileTooLargeMessage(e.getErrors()[j]));
				}
			return "error";
			}
		if (uploadedFile == null)
			{
			addActionError(getText("com.bravelix.file.upload.failed"));
			return "error";
			}
		String fileName = uploadedFile.getFileName();
		if (fileName != null)
			{
			// Keeps only the text after the last slash or backslash, so "a/b/logo.png" becomes
			// "logo.png"; with neither present, -1 + 1 starts at 0 and the name is unchanged.
			fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
			}
		// A null name, a name failing BravelixString.isSet, "." and ".." are all rejected before
		// any path is built.
		if (!isPlainFileName(fileName))
			{
			addActionError(getText("com.bravelix.file.upload.failed"));
			return "error";
			}
		File destination = ThemePlugin.getImageLocation(getThemeNameFromProperties(), fileName);

		try
			{
			BravelixFile.copy(uploadedFile.getFile(), destination);
			return "success";
			}
		catch (IOException exception)
			{
			addActionError("Couldn't read file after upload.");
			return "error";
			}
		}


	private UploadedFile getUploadedFile(MultiPartRequestWrapper multiWrapper) throws FileUploadException
		{
		// Only the first uploaded file is used; others are ignored, and an empty array yields
		// null.
		UploadedFile[] uploadedFiles = FileUploadUtils.handleFileUpload(multiWrapper, true);
		UploadedFile uploadedFile = null;
		if (uploadedFiles.length > 0)
			{
			uploadedFile = uploadedFiles[0];
			}
		return uploadedFile;
		}
	
	
	/*******
	 * remove
	 * @return
	 *******/
	public String remove()
		{
		// An unusable name is reported as success, so the caller sees no error and nothing is
		// deleted.
		if (!isPlainFileName(getImageName()))
			{
			return "success";
			}
		File image = ThemePlugin.getImageLocation(getThemeNameFromProperties(), getImageName());
		if (image != null && image.exists())
			{
			image.delete();
			}
		return "success";
		}
	
	
	
	private static boolean isPlainFileName(String name)
		{
		return BravelixString.isSet(name)
			&& name.indexOf('/') < 0
			&& name.indexOf('\\') < 0
			&& !name.equals(".")
			&& !name.equals("..");
		}


	public String getImageName()
		{
		return this.imageName;
		}


	public void setImageName(String imageName)
		{
		this.imageName = imageName;
		}


	public int getImageHeight()
		{
		return hasImage() ? getImage().getHeight() : 0;
		}


	public int getImageWidth()
		{
		return hasImage() ? getImage().getWidth() : 0;
		}


	public boolean hasImage()
		{
		return getImage() != null;
		}


	public boolean hasImageName()
		{
		return BravelixString.isSet(getImageName());
		}


	/**
	 * Fetched from ThemePlugin on first use and reused afterwards, even if upload or remove
	 * changes the folder.
	 */
	public List<String> getThemeImages()
		{
		if (themeImages == null)
			{
			themeImages = ThemePlugin.getImageNames(getThemeNameFromProperties());
			}
		return themeImages;
		}


	/**
	 * Reads only once a name is set and caches the result; if readImage returns null, the read is
	 * retried on the next call.
	 */
	public BufferedImage getImage()
		{
		if (bufferedImage == null && hasImageName())
			{
			bufferedImage = readImage(getImageName());
			}
		return bufferedImage;
		}
	}
