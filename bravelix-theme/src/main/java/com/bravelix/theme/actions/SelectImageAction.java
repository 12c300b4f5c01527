/*
 * Manages the image files of the theme chosen by the inherited key: upload copies the first
 * uploaded file into that theme's image location, and remove deletes a named image there. Both
 * check the name with isImageFileName before building a location through
 * ThemePlugin.getImageLocation. The getters expose the theme's image names and the named image
 * with its size, each read once per action and cached.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.xwork.FileUploadUtils;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.theme.settings.ThemePlugin;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

@SuppressWarnings("serial")
public class SelectImageAction extends LoadDesignerAction
	{
	protected String imageName;
	protected BufferedImage bufferedImage;
	protected List<String> themeImages;

	public String upload()
		{
		// Only a multipart request carries an uploaded image.
		if (!(ServletActionContext.getRequest() instanceof MultiPartRequestWrapper))
			{
			// A plain request carries no file, so the input view is shown again.
			return "input";
			}
		else
			{
			return handleUploadedFile((MultiPartRequestWrapper) ServletActionContext
					.getRequest());
			}
		}

	private String handleUploadedFile(MultiPartRequestWrapper multiWrapper)
		{
		FileUploadUtils.UploadedFile uploadedFile = null;
		try
			{
			uploadedFile = getUploadedFile(multiWrapper);
			}
		catch (FileUploadUtils.FileUploadException e)
			{
			// Each upload error becomes its own action error, worded by GeneralUtil as a too-large
			// file message.
			String[] errors = e.getErrors();
			for (int j = 0; j < errors.length; j++)
				{
				addActionError(GeneralUtil.getUploadFileTooLargeMessage(e.getErrors()[j]));
				}
			return "error";
			}
		// Reached when the request held no uploaded file at all.
		if (uploadedFile == null)
			{
			addActionError(getText("error.could.not.identify.plugin"));
			return "error";
			}
		else
			{
			// TODO Make sure there are no collisions (or disallow overwrite if
			// so).
			String fileName = baseFileName(uploadedFile.getFileName());
			// fileName is already stripped of any path, so this rejects only a missing, empty, .
			// or .. name.
			if (!isImageFileName(fileName))
				{
				addActionError(getText("error.could.not.identify.plugin"));
				return "error";
				}
			File destination = ThemePlugin.getImageLocation(
				getThemeNameFromProperties(), fileName);
			try
				{
				BravelixFile.copy(uploadedFile.getFile(), destination);
				}
			catch (IOException e)
				{
				addActionError("Couldn't read file after upload.");
				return "error";
				}
			}
		return "success";
		}

	private FileUploadUtils.UploadedFile getUploadedFile(MultiPartRequestWrapper multiWrapper)
			throws FileUploadUtils.FileUploadException
		{
		FileUploadUtils.UploadedFile uploadedFiles[] = FileUploadUtils.handleFileUpload(
			multiWrapper, true);
		FileUploadUtils.UploadedFile uploadedFile = null;
		if (uploadedFiles.length > 0)
			{
			// Only the first uploaded file is used; any others are ignored.
			uploadedFile = uploadedFiles[0];
			}
		return uploadedFile;
		}

	private static String baseFileName(String name)
		{
		if (name == null)
			{
			return null;
			}
		// Takes whichever separator comes last; e.g. C:\img\logo.png has its last backslash at
		// index 6 and yields logo.png, while a name without separators gives -1 and stays whole.
		int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(index + 1);
		}

	private static boolean isImageFileName(String name)
		{
		// The final test fails for any name containing / or \, since stripping would change it.
		return name != null && name.length() > 0 && !".".equals(name)
				&& !"..".equals(name) && name.equals(baseFileName(name));
		}

	public String remove()
		{
		if (!isImageFileName(getImageName()))
			{
			return "error";
			}
		File image = ThemePlugin.getImageLocation(
			getThemeNameFromProperties(), getImageName());
		// A missing file still ends in success.
		if (image != null && image.exists())
			{
			image.delete();
			}
		return "success";
		}

	/* Getters/Setters */

	public String getImageName()
		{
		return imageName;
		}

	public void setImageName(String imageName)
		{
		this.imageName = imageName;
		}

	public int getImageHeight()
		{
		return getImage().getHeight();
		}

	public int getImageWidth()
		{
		return getImage().getWidth();
		}

	public List<String> getThemeImages()
		{
		if (themeImages == null)
			{
			themeImages = ThemePlugin.getImageNames(getThemeNameFromProperties());
			}
		return themeImages;
		}

	public BufferedImage getImage()
		{
		if (bufferedImage == null)
			{
			bufferedImage = readImage(getImageName());
			}
		return bufferedImage;
		}

	}
