/*
 * Base action that holds a space key, page id, theme name and result string as properties and
 * resolves them into Confluence objects. The page is looked up from the page id on every call. An
 * unset space key is filled from that page and kept. readImage loads an image from a theme's image
 * location and returns null instead of throwing when it can't be read.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.theme.settings.ThemePlugin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@SuppressWarnings("deprecation")
public class BravelixActionSupport extends ConfluenceActionSupport
{
	protected String spaceKey;
	protected String pageId;
	protected String themeName;
	protected String result;
	
	/**
	 * The default command does nothing and reports success.
	 */
	public String execute() throws Exception { return SUCCESS; }
	
	protected File getImageFile(String imageFileName, String selectedThemeName) throws IOException 
	{
		return ThemePlugin.getImageLocation(selectedThemeName, imageFileName);
	}

	public AbstractPage getPage()
	{
		return Confluence.getPageOrBlogPost(getPageId());
	}

	public String getPageId() { return pageId; }

	public String getResult() { return result; }

	public Space getSpace()
	{
		// With only a page id set, the key is taken from the page and stored in spaceKey; later
		// calls then skip the page lookup.
		if (spaceKey == null && getPage() != null)
		{ spaceKey = getPage().getSpaceKey(); }
		
		return Confluence.getSpace(getSpaceKey());
	}

	public String getSpaceKey() 
	{
		if (spaceKey == null && getPage() != null)
		{ spaceKey = getPage().getSpaceKey(); }
		
		return spaceKey; 
	}

	public String getThemeName() { return themeName; }
	
	public BufferedImage readImage(String imageFileName, String selectedThemeName)
	{
		BufferedImage image = null;
		// ImageIO.read also returns null, without throwing, when no registered reader accepts the
		// file.
		try { image = ImageIO.read(getImageFile(imageFileName, selectedThemeName)); }
		catch (IOException e) 
		{ BravelixLog.logWarning("Couldn't read " + imageFileName + " from " + selectedThemeName); }
		return image;
	}
	
	public void setPageId(String aPageId) { pageId = aPageId; }

	public void setResult(String aResult) { result = aResult; }

	public void setSpaceKey(String aSpaceKey) { spaceKey = aSpaceKey; }

	public void setThemeName(String aThemeName) { themeName = aThemeName; }	
}
