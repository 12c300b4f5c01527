package com.bravelix.core.theme;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.velocity.htmlsafe.HtmlSafe;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.core.util.BravelixString;

import java.util.Date;
import java.util.List;

/**
 * Exposes Bravelix Core methods to theme templates. Each method delegates to
 * the corresponding Bravelix Core helper.
 */
public class BravelixCoreVelocityBridge {
	/** Get the text for the given key. */
	@HtmlSafe
	public String text(String key) {
		// Marked @HtmlSafe, so Velocity writes the translated text into the page without
		// HTML-escaping it.
		return Confluence.getText(key);
	}

	@HtmlSafe
	public String text(String key, Object[] substitutions) {
		// This overload takes the substitution values as an array.
		return Confluence.getText(key, substitutions);
	}

	@HtmlSafe
	public String text(String key, List substitutions) {
		// This overload takes a List because list literals built in a Velocity template arrive as
		// a List, not an array.
		return Confluence.getText(key, substitutions);
	}

	/**
	 * Unlike the other methods here, this one changes server state instead of reading it.
	 */
	public void removeThemeDevSymLink() {
		ExternalDevelopmentMode.removeThemeDevSymLink();
	}

	public boolean isConfluenceAdministrator() {
		return Confluence.isConfluenceAdministrator();
	}

	/** Check whether the given page has any labels. */
	public boolean hasLabels(AbstractPage aPage) {
		return Confluence.hasLabels(aPage);
	}

	/** Check whether the given page has the given label. */
	public boolean hasLabel(AbstractPage aPage, String label) {
		return Confluence.hasLabel(aPage, label);
	}

	/** Check whether the given page has any of the given labels. */
	public boolean hasLabels(AbstractPage aPage, List<String> labels) {
		return Confluence.hasLabels(aPage, labels);
	}

	public boolean isPage(String pageIdAsString) {
		return Confluence.isPage(pageIdAsString);
	}

	public Page getPage(String spaceKey, String title) {
		return Confluence.getPage(spaceKey, title);
	}

	/** Check whether this is a historical version of the page */
	public boolean isHistorical(AbstractPage page) {
		return Confluence.isHistorical(page);
	}

	/** Return the next version of the given page, or null if none */
	public AbstractPage getNextVersion(AbstractPage page) {
		return Confluence.getNextVersion(page);
	}

	/** Return the previous version of the given page, or null if none */
	public AbstractPage getPreviousVersion(AbstractPage page) {
		return Confluence.getPreviousVersion(page);
	}

	/** Return whether or not the Confluence version satisfies the given need. */
	public boolean isConfluenceVersionAtLeast(String version) {
		return Confluence.isConfluenceVersionAtLeast(version);
	}

	/** Return the context path for Confluence. */
	@HtmlSafe
	public String getContextPath() {
		return Confluence.getContextPath();
	}

	/** Return the children of the given page the user may see. */
	public List<Page> getPermittedChildren(Page aPage) {
		return Confluence.getPermittedChildren(aPage);
	}

	/** Return whether the given page has children the user may see. */
	public boolean hasPermittedChildren(Page aPage) {
		return Confluence.hasPermittedChildren(aPage);
	}

	public boolean isHomePage(Page page) {
		return Confluence.isHomePage(page);
	}

	public boolean canEdit(String spaceKey) {
		return Confluence.canEdit(spaceKey);
	}

	/**
	 * Takes the page id as a string, as templates pass it. The canEdit overloads take a space key
	 * or a page object instead.
	 */
	public boolean canEditPage(String pageId) {
		return Confluence.canEditPage(pageId);
	}

	public boolean canEdit(AbstractPage page) {
		return Confluence.canEdit(page);
	}

	public boolean canAdministerSpace(String spaceKey) {
		return Confluence.canAdministerSpace(spaceKey);
	}

	public boolean cachesDisabled() {
		// Inverts the setting so templates can test the disabled case directly.
		return !ExternalDevelopmentModeSettings.cachesEnabled();
	}

	public long getTimestamp() {
		// Milliseconds since the epoch, read fresh on every call, so two renders never share a
		// value.
		return (new java.util.Date()).getTime();
	}

	/** Return the ancestors of the given page. */
	public List<Page> getAncestors(AbstractPage aPage) {
		return Confluence.getAncestors(aPage);
	}

	public List<Page> getAncestors(String pageIdAsString) {
		return Confluence.getAncestors(pageIdAsString);
	}

	/** Return whether the user is an anonymous user. */
	public boolean isAnonymousUser() {
		return Confluence.isAnonymousUser();
	}

	public boolean isDeveloperMode() {
		return ExternalDevelopmentMode.isDeveloperMode();
	}

	/**
	 * Annotated like text(), so templates output the title unescaped. The URL and key getters
	 * below are not annotated and are escaped.
	 */
	@HtmlSafe
	public String getSiteTitle() {
		return Confluence.getSiteTitle();
	}

	public String getSiteHomeUrl() {
		return Confluence.getSiteHomeUrl();
	}

	public String getSiteHomeSpaceKey() {
		return Confluence.getSiteHomeSpaceKey();
	}

	public Page getSpaceHomePage(String spaceKey) {
		return Confluence.getSpaceHomePage(spaceKey);
	}

	public Space getSpace(String spaceKey) {
		return Confluence.getSpace(spaceKey);
	}

	public Space getSpace(AbstractPage page) {
		return Confluence.getSpace(page);
	}

	public Attachment getImageAttachment(AbstractPage page, String fileName) {
		return Confluence.getImageAttachment(page, fileName);
	}

	public String getPageURL(String pageIdAsString) {
		return Confluence.getPageURL(pageIdAsString);
	}

	public boolean isExternalDeveloperLocationValid() {
		// Despite the method's name, this reports whether the external development files are
		// present and valid.
		return ExternalDevelopmentMode.hasValidExternalFiles();
	}

	/** Read from theme.xml or from external location */
	public String getParseFileLocation() {
		// Served from a cache that is cleared whenever the development mode settings change.
		return ThemeResourceServlet.getParseFileLocation();
	}

	public String getDirectURL() {
		return ThemeResourceServlet.directURL();
	}

	public String getRenderURL() {
		return ThemeResourceServlet.renderURL();
	}

	public String titleize(String str) {
		return BravelixString.titleize(str);
	}

	public boolean isSet(String str) {
		return BravelixString.isSet(str);
	}
}
