/*
 * Looks up the target space as a BravelixSpace, then gets or creates the architect page whose
 * title was requested, and exposes that page through newPage.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.pages.Page;
import com.bravelix.architect.model.BravelixSpace;

/**
 * Action to get or create an architect page in the target space.
 */
public class CreateArchitectPageAction extends ArchitectAwarePageAction
{
	protected Page newPage;
	protected String targetSpace;

	public String execute() throws Exception
	{
		// BravelixSpace.get receives the targetSpace string exactly as it was set; it is not
		// checked for null or for an unknown key here.
		BravelixSpace bravelixSpace = BravelixSpace.get(getTargetSpace());
		// Titles are compared exactly against six fixed names, and each name has its own
		// getOrCreate call; any other title leaves newPage unchanged but still returns SUCCESS.
		if (".bravelix.menu".equals(getArchitectPageTitle()))
		{
			newPage = bravelixSpace.getOrCreateMenu();
		}
		else if (".bravelix.header".equals(getArchitectPageTitle()))
		{
			newPage = bravelixSpace.getOrCreateHeader();
		}
		else if (".bravelix.footer".equals(getArchitectPageTitle()))
		{
			newPage = bravelixSpace.getOrCreateFooter();
		}
		else if (".bravelix.banner".equals(getArchitectPageTitle()))
		{
			newPage = bravelixSpace.getOrCreateBanner();
		}
		else if (".bravelix.layout".equals(getArchitectPageTitle()))
		{
			newPage = bravelixSpace.getOrCreateLayout();
		}
		else if (".bravelix.blog.layout".equals(getArchitectPageTitle()))
		{
			newPage = bravelixSpace.getOrCreateBlogLayout();
		}
		return SUCCESS;
	}

	public Page getNewPage()
	{
		return newPage;
	}
	
	public String getTargetSpace()
	{
		return targetSpace;
	}

	public void setNewPage(Page newPage)
	{
		this.newPage = newPage;
	}
	
	public void setTargetSpace(String targetSpace)
	{
		this.targetSpace = targetSpace;
	}

}
