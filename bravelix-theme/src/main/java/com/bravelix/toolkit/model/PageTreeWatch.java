package com.bravelix.toolkit.model;

import com.atlassian.confluence.pages.Page;
import com.atlassian.user.User;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;

/**
 * Watches of a whole page tree: the user names of a tree's watchers are kept, space separated,
 * in a content property of the tree's root page.
 */
public class PageTreeWatch {
	public static final String WATCHERS_KEY = "com.zenfoundation.page.tree.watchers";

	/** Anonymous users watch nothing. */
	public static boolean isWatchingPageTree(User user, Page page) {
		return user != null && BravelixString.split(Confluence.getMetaData(page, WATCHERS_KEY)).contains(user.getName());
	}
}
