/*
 * Lists the entries from Confluence.getFavorites that are AbstractPage instances, dropping any
 * other content types; the list is built on the first call and kept for the rest of the action.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.actions.ViewMyLabelsAction;
import com.bravelix.core.confluence.Confluence;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class ViewFavoritesAction extends ViewMyLabelsAction
	{
	protected List favorites;

	public String execute() throws Exception
		{
		return "success";
		}

	public List getPageList()
		{
		if (favorites == null)
			{
			favorites = new ArrayList();
			for (ContentEntityObject favorite : Confluence.getFavorites())
				{
				if (favorite instanceof AbstractPage)
					{
					favorites.add(favorite);
					}
				}
			}
		return favorites;
		}
	}
