/*
 * Extends Confluence's space notification action with a pageId, so that the page it shows can be
 * chosen. When pageId is zero, the default for an unset long, the space's home page is used.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;

public class AddSpaceNotificationAction 
	extends com.atlassian.confluence.mail.notification.actions.AddSpaceNotificationAction
{
	protected long pageId;
	
	public AbstractPage getPage()
	{ 		
		return getPageId() == 0 ? 
			getSpace().getHomePage() :
			Confluence.getPageOrBlogPost(getPageId());
	}

	public long getPageId() { return pageId; }

	public void setPageId(long aPageId) { pageId = aPageId; }
}
