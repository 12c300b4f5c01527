/*
 * Turns drafts off by extending ZenDraftHandler and overriding its draft operations. A draft save
 * updates the page at once after an edit-permission check, no draft is ever found, and every user
 * sees the page itself. getHandler hands out one shared instance, created lazily.
 */
package com.bravelix.theme.drafts;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Draft;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.publish.drafts.ZenDraftHandler;

import java.util.ArrayList;
import java.util.List;

public class BravelixDisableDraftsHandler extends ZenDraftHandler {

	protected static BravelixDisableDraftsHandler draftHandler;

	public static BravelixDisableDraftsHandler getHandler() {
		if ( draftHandler == null ) {
			draftHandler = new BravelixDisableDraftsHandler();
		}
		return draftHandler;
	}

	/**
	 * This variant of createDraft will just update the page as normal
	 */
	@Override
	public Draft createDraft(AbstractPage page, String newContent,
			String versionComment, boolean notifyWatchers, int currentVersion)
			throws Exception {
		if (!Confluence.canEdit(page)) {
			throw new Exception("You don't have permission to edit.");
		}

		// The page is updated as a normal new version, so there is never a Draft to return and the
		// method always returns null.
		Confluence.updatePage(page, newContent, versionComment, notifyWatchers);

		return null;
	}

	@Override
	public boolean draftForUserIsOutOfDate(AbstractPage page) {
		return false;
	}

	@Override
	public Draft getDraft(AbstractPage page) {
		return null;
	}

	/**
	 * In this variant, return an empty list because there are none drafts.
	 */
	@Override
	public List<Draft> getDrafts() {
		return new ArrayList<Draft>();
	}

	@Override
	public String getDraftUsername(AbstractPage abstractPage) {
		// Reports the current user, not whoever last changed the page, as the draft's author.
		return Confluence.getUsername();
	}

	@Override
	public ContentEntityObject getVersionForCurrentUser(AbstractPage aPage) {
		// With no drafts, no other version is ever chosen for a reader.
		return aPage; // user can see draft
	}
}
