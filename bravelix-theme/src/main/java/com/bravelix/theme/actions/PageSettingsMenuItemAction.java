package com.bravelix.theme.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;

/**
 * Provides common methods and parameters that apply to all Bravelix settings menu
 * items that have a page as part of the url.
 * 
 */
public abstract class PageSettingsMenuItemAction extends SettingsMenuItemAction
	{
	/** The page associated with this panel item action. */
	protected long pageId;

	/**
	 * @return the page
	 */
	public AbstractPage getPage()
		{
		// Looked up again on every call; nothing is cached.
		return Confluence.getPageOrBlogPost(getPageId());
		}

	/**
	 * @return the pageId
	 */
	public long getPageId()
		{
		return pageId;
		}

	@Override
	public String getUrl()
		{
		// An explicitly set URL takes precedence; otherwise the page's own path is used, or null
		// when no page is found.
		if (super.getUrl() != null)
			{
			return super.getUrl();
			}
		return getPage() == null ? null : getPage().getUrlPath();
		}

	/**
	 * @param pageId
	 *            the page id to set
	 */
	public void setPageId(long pageId)
		{
		this.pageId = pageId;
		}
	}
