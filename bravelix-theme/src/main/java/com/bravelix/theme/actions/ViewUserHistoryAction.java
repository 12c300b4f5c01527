/*
 * Exposes Confluence.getUserHistory as the page list, fetched on first call and reused for the
 * rest of the action.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.bravelix.core.confluence.Confluence;

import java.util.List;

@SuppressWarnings("serial")
public class ViewUserHistoryAction extends ConfluenceActionSupport
	{
	protected List pageList;

	public List getPageList()
		{
		if (pageList == null)
			{
			pageList = Confluence.getUserHistory();
			}
		return pageList;
		}
	}
