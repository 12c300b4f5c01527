package com.bravelix.architect.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.theme.settings.BravelixThemeSettings;

public class BravelixPageMaster {

	/** Returns the site master space designated in the theme settings */
	static public Space getSiteMasterSpace() {
		String spaceKey;

		spaceKey = BravelixThemeSettings.getSiteMasterSpaceKey();
		return spaceKey == null ? null : Confluence.getSpace(spaceKey);
	}

	/**
	 * True only for pages titled exactly ".bravelix.layout" or ".bravelix.blog.layout"; the comparison
	 * is case-sensitive.
	 */
	static public boolean isZenMaster(AbstractPage abstractPage) {
		return Confluence.isPage(abstractPage)
				&& (".bravelix.layout".equals(abstractPage
						.getTitle()) || ".bravelix.blog.layout"
						.equals(abstractPage.getTitle()));
	}

}
