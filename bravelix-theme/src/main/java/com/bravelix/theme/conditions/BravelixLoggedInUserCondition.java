/*
 * Web-interface condition that shows its item only when Confluence.isAnonymousUser() returns
 * false; the WebInterfaceContext argument is never consulted.
 */
package com.bravelix.theme.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.bravelix.core.confluence.Confluence;

@SuppressWarnings("deprecation")
public class BravelixLoggedInUserCondition extends BaseConfluenceCondition
	{

	/*
	 * shouldDisplay
	 * @return
	 */
	protected boolean shouldDisplay(WebInterfaceContext context)
		{
		return !Confluence.isAnonymousUser();
		}
	}
