/*
 * Wraps a Confluence page and reads and writes string content properties on it for a meta
 * description, a window title and a redirect target. The static get factories accept a page, an id
 * or an id string, and return null when the content is null or Confluence.isPage rejects it. Every
 * getter and setter goes through getValue and setValue, which call the content property manager on
 * the wrapped page.
 */
package com.bravelix.architect.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;

public class BravelixPage {

	public static final String PLACEHOLDER_CONTENT = "h5. _Coming soon . . ._";

	protected Page confluencePage;

	public static BravelixPage get(AbstractPage confluencePage) {
		if (confluencePage == null || !Confluence.isPage(confluencePage)) {
			return null;
		}
		return new BravelixPage((Page) confluencePage);
	}

	public static BravelixPage get(long pageId) {
		return get(Confluence.getPageOrBlogPost(pageId));
	}

	public static BravelixPage get(String pageIdAsString) {
		return get(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	protected BravelixPage(Page confluencePage) {
		super();
		// Keeps whatever Confluence.getCurrent returns for the given page, cast to Page, so all
		// property reads and writes target that object rather than the argument.
		this.confluencePage = (Page) Confluence.getCurrent(confluencePage);
	}

	public Page getConfluencePage() {
		return confluencePage;
	}

	public String getMetaDescription() {
		return getValue("com.zenfoundation.seo.meta.description", null);
	}

	public String getRedirectPage() {
		return getValue("com.zenfoundation.redirect.page", null);
	}

	/**
	 * Resolves the stored redirect title to a page and returns null if none is found. Otherwise it
	 * appends the title's text from its first '#'. For example, if a page is found for
	 * "Docs#intro", the result is the base URL plus that page's URL path plus "#intro".
	 */
	public String getRedirectPageURL() {
		String title = getRedirectPage();
		Page page = Confluence.getPageFromSpaceKeyAndTitle(title);
		if (page == null)
			return null;
		String url = Confluence.getBaseUrl() + page.getUrlPath();
		int spot = title.indexOf("#");
		if (spot != -1)
			url += title.substring(spot);
		return url;
	}

	public Space getSpace() {
		return Confluence.getSpace(getConfluencePage());
	}

	protected String getValue(String aKey, String defaultValue) {
		String value;

		// A null result becomes defaultValue; every caller here passes null, so unset properties
		// read as null.
		value = Confluence.getContentPropertyManager().getStringProperty(getConfluencePage(), aKey);
		return value == null ? defaultValue : value;
	}

	public String getWindowTitle() {
		return getValue("com.zenfoundation.seo.window.title", null);
	}

	public void setMetaDescription(String aString) {
		setValue("com.zenfoundation.seo.meta.description", aString);
	}

	public void setRedirectPage(String aString) {
		setValue("com.zenfoundation.redirect.page", aString);
	}

	protected void setValue(String aKey, String aValue) {
		Confluence.getContentPropertyManager().setStringProperty(getConfluencePage(), aKey, aValue);
	}

	public void setWindowTitle(String aString) {
		setValue("com.zenfoundation.seo.window.title", aString);
	}

}
