package com.bravelix.theme.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;

public class RemoveSpaceNotificationAction extends
		com.atlassian.confluence.mail.notification.actions.RemoveSpaceNotificationAction
	{
	/**
	 * Stays 0 unless the request sets it, which getPage treats as missing.
	 */
	protected long pageId;

	public AbstractPage getPage()
		{
		// If page ID is missing use the space home page.
		return getPageId() == 0 ? getSpace().getHomePage() : Confluence
				.getPageOrBlogPost(getPageId());
		}

	/**
	 * @return the pageId
	 */
	public long getPageId()
		{
		return pageId;
		}

	/**
	 * @param pageId
	 *            the pageId to set
	 */
	public void setPageId(long pageId)
		{
		this.pageId = pageId;
		}
	}
