package com.bravelix.theme.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

/**
 * Provides common methods and parameters that apply to all Bravelix settings menu items.
 */
@SuppressWarnings("serial")
public abstract class SettingsMenuItemAction extends ConfluenceActionSupport {
	/** The URL of the item, when the request sets one. */
	protected String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
