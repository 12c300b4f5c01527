/*
 * Wraps a Confluence space, or a global context when no space key is given, and resolves the
 * theme's support pages and per-space settings for it. The static get methods keep one wrapper per
 * key in a shared map. A key with no matching space is not cached, except the global key. Header,
 * footer, menu and banner lookups ask BravelixThemeSettings which space supplies the page, map
 * that answer through spaceOrSiteMaster, then fetch the page by its fixed title. The getOrCreate
 * methods place new pages under the support root page, creating the root on demand. Settings are
 * read and written through BravelixBandanaManager against the space returned by
 * getConfluenceSpace.
 */
package com.bravelix.architect.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.WikiRenderException;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.BravelixBandanaManager;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.settings.ThemePlugin;
import com.bravelix.theme.settings.ThemeProperties;
import com.bravelix.theme.util.ThemePress;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A Bravelix space object wraps and extends a Confluence space object. It is
 * intended for Bravelix-specific methods, not for general purpose use. It is
 * typically instantiated via a Confluence space key, Confluence page, or
 * Confluence space. Note, unlike the Confluence kind, this object can represent
 * a global space, for which there is no Confluence equivalent.
 */
public class SpaceWrapper {

	/**
	 * Every support page title is built from this root title plus a suffix; for example
	 * ".bravelix" + ".menu" gives ".bravelix.menu".
	 */
	public static final String BRAVELIX_SUPPORT_ROOT_PAGE_NAME = ".bravelix";

	public static final String BRAVELIX_LAYOUT_PAGE_TITLE = BRAVELIX_SUPPORT_ROOT_PAGE_NAME
			+ ".layout";
	public static final String BRAVELIX_BLOG_LAYOUT_PAGE_TITLE = BRAVELIX_SUPPORT_ROOT_PAGE_NAME
			+ ".blog.layout";
	public static final String BRAVELIX_HEADER_PAGE_TITLE = BRAVELIX_SUPPORT_ROOT_PAGE_NAME
			+ ".header";
	public static final String BRAVELIX_MENU_PAGE_TITLE = BRAVELIX_SUPPORT_ROOT_PAGE_NAME
			+ ".menu";
	public static final String BRAVELIX_FOOTER_PAGE_TITLE = BRAVELIX_SUPPORT_ROOT_PAGE_NAME
			+ ".footer";
	public static final String BRAVELIX_BANNER_PAGE_TITLE = BRAVELIX_SUPPORT_ROOT_PAGE_NAME
			+ ".banner";

	/**
	 * When a settings call returns this marker, spaceOrSiteMaster uses the site master space
	 * instead of looking up a space by key.
	 */
	public static final String BRAVELIX_SITE_MASTER = ".site.master";
	public static final String BRAVELIX_SPACE_HOME = ".space.home";

	/**
	 * Cache key used for the global wrapper; get substitutes it for a null or empty key.
	 */
	protected static final String GLOBAL_CONTEXT = ":::GLOBAL:::";

	/**
	 * Created lazily by getSpaces and shared by all callers; both static methods that touch it are
	 * synchronized on the class.
	 */
	protected static Map<String, SpaceWrapper> spaces = null;

	/**
	 * Null for the global wrapper, and for a key whose space did not exist when the wrapper was
	 * built.
	 */
	protected Space confluenceSpace = null;

	/**
	 * Resolves the page's space, then goes through the key-based get, so it shares the same cache.
	 */
	public static SpaceWrapper get(AbstractPage abstractPage) {
		return SpaceWrapper.get(Confluence.getSpace(abstractPage));
	}

	public static SpaceWrapper get(Space confluenceSpace) {
		// confluenceSpace must be non-null, since its key is read directly.
		return SpaceWrapper.get(confluenceSpace.getKey());
	}

	/**
	 * A null or empty key means the global context. The Space is looked up only on the first call
	 * for a key; later calls return the cached wrapper. A key with no space yet is not cached.
	 */
	public static synchronized SpaceWrapper get(String spaceKey) {
		if (!BravelixString.isSet(spaceKey)) {
			spaceKey = GLOBAL_CONTEXT;
		}
		SpaceWrapper space = SpaceWrapper.getSpaces().get(spaceKey);
		if (space == null) {
			Space confluenceSpace = Confluence.getSpace(spaceKey);
			space = new SpaceWrapper(confluenceSpace);
			if (confluenceSpace != null || spaceKey.equals(GLOBAL_CONTEXT))
				SpaceWrapper.getSpaces().put(spaceKey, space);
		}
		return space;
	}

	protected static synchronized Map<String, SpaceWrapper> getSpaces() {
		if (spaces == null) {
			spaces = new HashMap<String, SpaceWrapper>();
		}
		return spaces;
	}

	/**
	 * An unset key or the site master marker selects the site master space. Any other key is
	 * looked up directly, which can give null if no such space exists.
	 */
	protected static Space spaceOrSiteMaster(String spaceKey) {
		if (BravelixString.isSet(spaceKey) && !spaceKey.equals(BRAVELIX_SITE_MASTER)) {
			return Confluence.getSpace(spaceKey);
		} else {
			return BravelixPageMaster.getSiteMasterSpace();
		}
	}

	protected SpaceWrapper(Space aSpace) {
		this.confluenceSpace = aSpace;
	}

	/**
	 * Null when the banner's source space cannot be resolved; otherwise the ".bravelix.banner"
	 * page of that space is requested.
	 */
	public Page getBanner() {
		Space masterSpace = this.getBannerSpace();
		return masterSpace == null ? null : Confluence.getPage(
				masterSpace.getKey(), BRAVELIX_BANNER_PAGE_TITLE);
	}

	public Space getBannerSpace() {
		return SpaceWrapper
				.spaceOrSiteMaster(BravelixThemeSettings.getBannerSpace(this.getConfluenceSpace()));
	}

	public Space getBlogMasterSpace() {
		return SpaceWrapper
				.spaceOrSiteMaster(BravelixThemeSettings.getBlogLayoutSpace(this.getConfluenceSpace()));
	}

	protected boolean getBooleanValue(String aKey, boolean defaultValue) {
		return BravelixBandanaManager.getBooleanEntry(this.getConfluenceSpace(),
				aKey, defaultValue);
	}

	/**
	 * Looks the space up again by its stored key on each call, instead of returning the stored
	 * object; gives null for the global wrapper.
	 */
	public Space getConfluenceSpace() {
		return this.confluenceSpace == null ? null : Confluence.getSpace(this.confluenceSpace.getKey());
	}

	public boolean getEndPageNumbersWithDelimiter() {
		return this.getBooleanValue("com.zenfoundation.end.page.numbers.with.delimiter",
				false);
	}

	public Page getFooter() {
		return this.getFooterForPage(null);
	}

	/**
	 * A viewed page that ThemePress identifies as a footer page is returned as is; otherwise the
	 * footer comes from the configured source space. getFooter passes null, so that result depends
	 * on how isFooterPage treats null.
	 */
	public Page getFooterForPage(AbstractPage viewPage) {
		if (ThemePress.isFooterPage(viewPage)) {
			return (Page) viewPage;
		}
		Space masterSpace = this.getFooterSpace();
		return masterSpace == null ? null : Confluence.getPage(
				masterSpace.getKey(), BRAVELIX_FOOTER_PAGE_TITLE);
	}

	public Space getFooterSpace() {
		return SpaceWrapper
				.spaceOrSiteMaster(BravelixThemeSettings.getFooterSpace(this.getConfluenceSpace()));
	}

	public Page getHeader() {
		return this.getHeaderForPage(null);
	}

	/**
	 * Same shape as getFooterForPage, but for the header page.
	 */
	public Page getHeaderForPage(AbstractPage viewPage) {
		if (ThemePress.isHeaderPage(viewPage)) {
			return (Page) viewPage;
		}
		Space masterSpace = this.getHeaderSpace();
		return masterSpace == null ? null : Confluence.getPage(
				masterSpace.getKey(), BRAVELIX_HEADER_PAGE_TITLE);
	}

	public Space getHeaderSpace() {
		return SpaceWrapper
				.spaceOrSiteMaster(BravelixThemeSettings.getHeaderSpace(this.getConfluenceSpace()));
	}

	/**
	 * Meant only for wrappers that have a space: for the global wrapper getConfluenceSpace is null
	 * and is dereferenced here.
	 */
	public String getKey() {
		return this.getConfluenceSpace().getKey();
	}

	public Space getMasterSpace() {
		return SpaceWrapper.spaceOrSiteMaster(BravelixThemeSettings.getLayoutSpace(this
				.getConfluenceSpace()));
	}

	public Page getMenu() {
		return this.getMenuForPage(null);
	}

	/**
	 * Same shape as getFooterForPage, but for the menu page.
	 */
	public Page getMenuForPage(AbstractPage viewPage) {
		if (ThemePress.isMenuPage(viewPage)) {
			return (Page) viewPage;
		}
		Space masterSpace = this.getMenuSpace();
		return masterSpace == null ? null : Confluence.getPage(
				masterSpace.getKey(), BRAVELIX_MENU_PAGE_TITLE);
	}

	public Space getMenuSpace() {
		return SpaceWrapper.spaceOrSiteMaster(BravelixThemeSettings.getMenuSpace(this
				.getConfluenceSpace()));
	}

	/**
	 * The banner is created with empty markup, while the other support pages start from
	 * BravelixPageElementDefaults.
	 */
	public Page getOrCreateBanner() throws WikiRenderException {
		return this.getOrCreateZenPageWithWikiMarkup(BRAVELIX_BANNER_PAGE_TITLE, "");
	}

	public Page getOrCreateBlogLayout() throws WikiRenderException {
		// One Calendar instance is passed as both the create and the update date, so the two are
		// equal.
		Calendar now = Calendar.getInstance();
		return this.getOrCreateBlogLayout(now, now);
	}

	public Page getOrCreateBlogLayout(Calendar createDate, Calendar updateDate)
			throws WikiRenderException {
		return this.getOrCreateZenPageWithWikiMarkup(BRAVELIX_BLOG_LAYOUT_PAGE_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_BLOG_LAYOUT_PAGE_TITLE),
				createDate, updateDate);
	}

	public Page getOrCreateFooter() throws WikiRenderException {
		return this.getOrCreateZenPageWithWikiMarkup(BRAVELIX_FOOTER_PAGE_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_FOOTER_PAGE_TITLE));
	}

	public Page getOrCreateHeader() throws WikiRenderException {
		return this.getOrCreateZenPageWithWikiMarkup(BRAVELIX_HEADER_PAGE_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_HEADER_PAGE_TITLE));
	}

	public Page getOrCreateLayout() throws WikiRenderException {
		return this.getOrCreateZenPageWithWikiMarkup(BRAVELIX_LAYOUT_PAGE_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_LAYOUT_PAGE_TITLE));
	}

	public Page getOrCreateMenu() throws WikiRenderException {
		return this.getOrCreateZenPageWithWikiMarkup(BRAVELIX_MENU_PAGE_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_MENU_PAGE_TITLE));
	}

	/**
	 * Reads the support root page, or creates it with fixed wiki markup; every support page is
	 * created as a child of it.
	 */
	public Page getOrCreateRoot() throws WikiRenderException {
		return Confluence.getOrCreatePageWithWikiMarkup(this.getConfluenceSpace(),
				BRAVELIX_SUPPORT_ROOT_PAGE_NAME,
				"{simple-children}", false);
	}

	public Page getOrCreateZenPageWithWikiMarkup(String pageTitle,
			String defaultWikiMarkup) throws WikiRenderException {
		Calendar now = Calendar.getInstance();
		return this.getOrCreateZenPageWithWikiMarkup(pageTitle, defaultWikiMarkup,
				now, now);
	}

	public Page getOrCreateZenPageWithWikiMarkup(String pageTitle,
			String defaultWikiMarkup, Calendar createDate, Calendar updateDate)
			throws WikiRenderException {
		// getOrCreateRoot runs on every call, before the child lookup, so the parent exists before
		// any support page is created under it.
		return Confluence.getOrCreatePageWithWikiMarkup(this.getConfluenceSpace(),
				pageTitle, defaultWikiMarkup, false, this.getOrCreateRoot(),
				createDate, updateDate);
	}

	public String getPageNumberDelimiter() {
		// Returns "." when the space has no stored delimiter.
		return this.getValue("com.zenfoundation.page.number.delimiter", ".");
	}

	public String getPageNumberSeparator() {
		return this.getValue("com.zenfoundation.page.number.separator", " ");
	}

	public boolean getShowBlogComments() {
		return this.getBooleanValue("com.zenfoundation.show.blog.comments",
				true);
	}

	public boolean getShowBlogLabels() {
		return this.getBooleanValue("com.zenfoundation.show.blog.labels", true);
	}

	public boolean getShowBlogPageMetaData() {
		return this.getBooleanValue("com.zenfoundation.show.blog.meta.data",
				true);
	}

	public boolean getShowComments() {
		return this.getBooleanValue("com.zenfoundation.show.comments", true);
	}

	public boolean getShowLabels() {
		return this.getBooleanValue("com.zenfoundation.show.labels", true);
	}

	public boolean getShowPageMetaData() {
		return this.getBooleanValue("com.zenfoundation.show.meta.data", true);
	}

	public boolean getShowPageNumbers() {
		return this.getBooleanValue("com.zenfoundation.show.page.numbers",
				false);
	}

	/**
	 * A null default means "no entry"; isUsingCustomMenu depends on that null.
	 */
	public String getSpaceKeyForMenu() {
		return this.getValue("com.zenfoundation.space.key.for.menu",
				null);
	}

	/**
	 * Tries the space home page's attachments in order png, gif, jpg; the first set path is kept,
	 * and if none is set the last lookup's result is returned.
	 */
	public String getSpaceOverrideLogoURL() {
		Page homePage = Confluence.getSpaceHomePage(this.getConfluenceSpace());
		String url = Confluence.attachmentDownloadPath(homePage,
				"space-logo.png");
		if (!BravelixString.isSet(url)) {
			url = Confluence.attachmentDownloadPath(homePage,
					"space-logo.gif");
		}
		if (!BravelixString.isSet(url)) {
			url = Confluence.attachmentDownloadPath(homePage,
					"space-logo.jpg");
		}
		return url;
	}

	/**
	 * Precedence is the global override, then the space's own setting, then the default theme. For
	 * example, with no override and a space setting of "dark", the result is "dark".
	 */
	public String getThemeName() {
		String overrideTheme = ThemeProperties.getOverrideTheme();
		if (BravelixString.isSet(overrideTheme)) {
			return overrideTheme;
		}
		String themeName = this.getThemeNameSetting();
		if (BravelixString.isSet(themeName)) {
			return themeName;
		} else {
			return ThemeProperties.getDefaultThemeName();
		}
	}

	public String getThemeNameSetting() {
		// The global wrapper has no space entry, so this gives null and isUsingDefaultTheme
		// reports true.
		return this.getConfluenceSpace() != null ? this.getValue(
				"com.bravelix.space.theme", null) : null;
	}

	protected String getValue(String aKey, String defaultValue) {
		return BravelixBandanaManager.getEntry(this.getConfluenceSpace(), aKey,
				defaultValue);
	}

	public boolean isUsingCustomMenu() {
		return this.getSpaceKeyForMenu() != null;
	}

	public boolean isUsingDefaultTheme() {
		return !BravelixString.isSet(this.getThemeNameSetting());
	}

	/**
	 * The global wrapper changes the plugin default; a space wrapper stores its own entry, and an
	 * unset name removes that entry.
	 */
	public void setThemeName(String themeName) {
		if (this.getConfluenceSpace() == null) {
			ThemePlugin.setDefaultThemeName(themeName);
		} else {
			this.setValue("com.bravelix.space.theme", themeName);
		}
	}

	/**
	 * A null or empty value deletes the entry rather than storing it, so later reads fall back to
	 * the caller's default.
	 */
	protected void setValue(String aKey, String aValue) {
		if (BravelixString.isSet(aValue)) {
			BravelixBandanaManager.saveEntry(this.getConfluenceSpace(), aKey, aValue);
		} else {
			BravelixBandanaManager.deleteEntry(this.getConfluenceSpace(), aKey);
		}
	}

}
