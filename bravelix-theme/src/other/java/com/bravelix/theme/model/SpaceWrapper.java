/*
 * Wraps one space key and routes questions about that space to Confluence lookups, Bandana
 * settings or the theme settings. Instances come from the static get methods, which share the
 * spaces map keyed by space key, with GLOBAL_CONTEXT standing in for no key. Architect pages such
 * as the layout, header, footer, banner and menus are found or created under a root page titled
 * ".bravelix" and seeded from BravelixPageElementDefaults. getBannerSpace, getFooterSpace,
 * getHeaderSpace, getMenuSpace and getBlogMasterSpace all return the Theme Press default space,
 * whatever this wrapper's key.
 */
package com.bravelix.theme.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.WikiRenderException;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.BravelixBandanaManager;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.settings.ThemePlugin;
import com.bravelix.theme.util.ThemePress;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The SpaceWrapper class knows how space-specific settings are stored. Its
 * goal is to isolate space storage details from the rest of ThemePress.
 */

public class SpaceWrapper {
	public static final String BRAVELIX_SUPPORT_ROOT_PAGE_NAME = ".bravelix";
	public static final String BRAVELIX_SUPPORT_ROOT_PAGE_DESC = "Theme Press Default Values";
	/**
	 * These titles are also keys in BravelixPageElementDefaults, so passing one to
	 * getDefaultPageContents finds that element's default file.
	 */
	public static final String BRAVELIX_LAYOUT_PAGE_TITLE = ".bravelix.layout";
	public static final String BRAVELIX_BLOG_LAYOUT_PAGE_TITLE = ".bravelix.blog.layout";
	public static final String BRAVELIX_HEADER_PAGE_TITLE = ".bravelix.header";
	public static final String BRAVELIX_MENU_PAGE_TITLE = ".bravelix.menu";
	public static final String BRAVELIX_FOOTER_PAGE_TITLE = ".bravelix.footer";
	public static final String BRAVELIX_BANNER_PAGE_TITLE = ".bravelix.banner";
	/**
	 * Key that getThemePressDefaultSpace looks up, and so the space behind every banner, footer,
	 * header, menu and blog space getter here.
	 */
	public static final String BRAVELIX_THEME_PRESS_DEFAULT_SPACE_KEY = "brikitthemepressdefault";
	public static final String BRAVELIX_THEME_PRESS_DEFAULT_SPACE_NAME = "Bravelix Theme Press Default";
	public static final String BRAVELIX_THEME_PRESS_DEFAULT_SPACE_DESC = "Bravelix Theme Press Default values for menus, headers, footers, banners, etc.";
	public static final String BRAVELIX_SPACE_HOME = ".space.home";
	/**
	 * Bandana key holding this space's theme name; read by getThemeNameSetting and written by
	 * setThemeName.
	 */
	public static final String SPACE_THEME_NAME = "com.bravelix.space.theme";
	public static final String SITE_THEME_NAME = "com.bravelix.site.theme";
	/**
	 * Bandana key whose stored value makes isUsingCustomMenu true.
	 */
	public static final String SPACE_KEY_FOR_MENU_KEY = "com.bravelix.space.key.for.menu";
	/**
	 * Map key used in place of a null or unset space key; its wrapper is cached even when no space
	 * was found for it.
	 */
	protected static final String GLOBAL_CONTEXT = ":::GLOBAL:::";
	/**
	 * Shared by all callers and filled only inside the synchronized get(String); nothing in this
	 * class removes entries.
	 */
	protected static Map<String, SpaceWrapper> spaces;

	/**
	 * Null when the wrapper was built from a null space. getConfluenceSpace looks the space up
	 * from this key on every call instead of holding the Space.
	 */
	protected String spaceKey;

	/**
	 * Protected so that instances come from the get methods and are shared through the spaces map.
	 */
	protected SpaceWrapper(Space aSpace) {
		if (aSpace != null)
			setSpaceKey(aSpace.getKey());
	}

	/**
	 * Resolves the page's space, then goes through the same lookup as get(Space).
	 */
	public static SpaceWrapper get(AbstractPage abstractPage) {
		return SpaceWrapper.get(Confluence.getSpace(abstractPage));
	}

	/**
	 * A null space becomes a null key, which get(String) maps to GLOBAL_CONTEXT.
	 */
	public static SpaceWrapper get(Space confluenceSpace) {
		return SpaceWrapper.get((confluenceSpace == null) ? null
				: confluenceSpace.getKey());
	}

	/**
	 * A null or unset key maps to GLOBAL_CONTEXT. The first call for a key creates the wrapper,
	 * and later calls return that same instance. A key with no space yet is not cached.
	 */
	public static synchronized SpaceWrapper get(String spaceKey) {
		if (!BravelixString.isSet(spaceKey))
			spaceKey = GLOBAL_CONTEXT;
		SpaceWrapper space = getSpaces().get(spaceKey);
		if (space == null) {
			space = new SpaceWrapper(Confluence.getSpace(spaceKey));
			// Because such wrappers are returned but not stored, a later call can retry the
			// lookup. For example, get("NEW") before space NEW exists yields an uncached wrapper
			// with a null key, and a call after the space is created caches a wrapper with key
			// "NEW".
			if (space.getSpaceKey() != null || spaceKey.equals(GLOBAL_CONTEXT))
				getSpaces().put(spaceKey, space);
		}
		return space;
	}

	protected static synchronized Map<String, SpaceWrapper> getSpaces() {
		if (spaces == null)
			spaces = new HashMap<String, SpaceWrapper>();
		return spaces;
	}

	/**
	 * Looked up anew on each call; getBanner treats a null result as having no banner.
	 */
	public static Space getThemePressDefaultSpace() {
		return Confluence.getSpace(BRAVELIX_THEME_PRESS_DEFAULT_SPACE_KEY);
	}

	public static SpaceWrapper getThemePressDefaultSpaceWrapper() {
		return SpaceWrapper.get(getThemePressDefaultSpace());
	}

	/**
	 * Looks in the default space rather than this wrapper's space, since getBannerSpace returns
	 * the default space.
	 */
	public Page getBanner() {
		Space masterSpace = getBannerSpace();
		return (null == masterSpace) ? null : Confluence.getPage(
				masterSpace.getKey(), BRAVELIX_BANNER_PAGE_TITLE);
	}

	public Space getBannerSpace() {
		return getThemePressDefaultSpace();
	}

	public Space getBlogMasterSpace() {
		return getThemePressDefaultSpace();
	}

	public Space getConfluenceSpace() {
		return Confluence.getSpace(getSpaceKey());
	}

	public Page getFooter() {
		return getFooterForPage(null);
	}

	/**
	 * A page that is itself the footer page is returned cast to Page; any other page is handed to
	 * getArchitectPage with the footer title. getFooter passes null, so its result depends on how
	 * those two calls treat a null page.
	 */
	public Page getFooterForPage(AbstractPage viewPage) {
		if (ThemePress.isFooterPage(viewPage))
			return (Page) viewPage;
		return BravelixThemeSettings.getArchitectPage(viewPage,
				BRAVELIX_FOOTER_PAGE_TITLE);
	}

	public Space getFooterSpace() {
		return getThemePressDefaultSpace();
	}

	public Page getHeader() {
		return getHeaderForPage(null);
	}

	/**
	 * Same pattern as getFooterForPage, with the header title.
	 */
	public Page getHeaderForPage(AbstractPage viewPage) {
		if (ThemePress.isHeaderPage(viewPage))
			return (Page) viewPage;
		return BravelixThemeSettings.getArchitectPage(viewPage,
				BRAVELIX_HEADER_PAGE_TITLE);
	}

	public Space getHeaderSpace() {
		return getThemePressDefaultSpace();
	}

	public String getKey() {
		return getSpaceKey();
	}

	public Page getMenu() {
		return getMenuForPage(null);
	}

	/**
	 * Same pattern as getFooterForPage, with the menu title.
	 */
	public Page getMenuForPage(AbstractPage viewPage) {
		if (ThemePress.isMenuPage(viewPage))
			return (Page) viewPage;
		return BravelixThemeSettings.getArchitectPage(viewPage,
				BRAVELIX_MENU_PAGE_TITLE);
	}

	public Space getMenuSpace() {
		return getThemePressDefaultSpace();
	}

	/**
	 * Root of all architect pages, titled ".bravelix" like BRAVELIX_SUPPORT_ROOT_PAGE_NAME. Every
	 * getOrCreateArchitectPage* call passes it as the parent.
	 */
	public Page getOrCreateArchitectPageRoot() throws WikiRenderException {
		// If missing, the root is created with "{simple-children}" wiki markup. The architect page
		// methods call this while building their arguments, so the root exists before any child is
		// fetched or created.
		return Confluence
				.getOrCreatePageWithWikiMarkup(getConfluenceSpace(), "."
						+ "bravelix", "{simple-children}", false);
	}

	public Page getOrCreateArchitectPageWithStorageFormat(String aPageTitle,
			String xhtmlContent) throws Exception {
		// One Calendar serves as both create and update date, so a newly created page gets
		// matching timestamps.
		Calendar now = Calendar.getInstance();
		return getOrCreateArchitectPageWithStorageFormat(aPageTitle,
				xhtmlContent, now, now);
	}

	public Page getOrCreateArchitectPageWithStorageFormat(String aPageTitle,
			String xhtmlContent, Calendar createDate, Calendar updateDate)
			throws Exception {
		return Confluence.getOrCreatePage(getConfluenceSpace(), aPageTitle,
				xhtmlContent, false, getOrCreateArchitectPageRoot(),
				createDate, updateDate);
	}

	public Page getOrCreateArchitectPageWithWikiMarkup(String pageTitle,
			String defaultWikiMarkup) throws WikiRenderException {
		Calendar now = Calendar.getInstance();
		return getOrCreateArchitectPageWithWikiMarkup(pageTitle,
				defaultWikiMarkup, now, now);
	}

	public Page getOrCreateArchitectPageWithWikiMarkup(String pageTitle,
			String defaultWikiMarkup, Calendar createDate, Calendar updateDate)
			throws WikiRenderException {
		return Confluence.getOrCreatePageWithWikiMarkup(getConfluenceSpace(),
				pageTitle, defaultWikiMarkup, false,
				getOrCreateArchitectPageRoot(), createDate, updateDate);
	}

	public Page getOrCreateBanner() throws Exception {
		// getDefaultPageContents is evaluated as an argument, so the default content is read from
		// the config location or theme resources even when the page already exists; the same holds
		// for every getOrCreate method below.
		return getOrCreateArchitectPageWithStorageFormat(
				BRAVELIX_BANNER_PAGE_TITLE,
				BravelixPageElementDefaults
						.getDefaultPageContents(BRAVELIX_BANNER_PAGE_TITLE));
	}

	/**
	 * Titles a named banner ".bravelix.banner.<aName>", for example ".bravelix.banner.wide". It is
	 * seeded with the unnamed banner's default content. Named footers, headers and layouts follow
	 * the same pattern.
	 */
	public Page getOrCreateBanner(String aName) throws Exception {
		String pageName = BRAVELIX_BANNER_PAGE_TITLE + "." + aName;
		return getOrCreateArchitectPageWithStorageFormat(pageName,
				BravelixPageElementDefaults
						.getDefaultPageContents(BRAVELIX_BANNER_PAGE_TITLE));
	}

	/**
	 * As in the other no-date overloads, one Calendar serves as both dates.
	 */
	public Page getOrCreateBlogLayout() throws Exception {
		Calendar now = Calendar.getInstance();
		return getOrCreateBlogLayout(now, now);
	}

	/**
	 * Get or create the space's blog layout page.
	 * 
	 * @param createDate
	 *            date used if new object is created
	 * @param updateDate
	 *            date used if new object is created
	 * @return new or existing page
	 */
	public Page getOrCreateBlogLayout(Calendar createDate, Calendar updateDate)
			throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(
				BRAVELIX_BLOG_LAYOUT_PAGE_TITLE,
				BravelixPageElementDefaults
						.getDefaultPageContents(BRAVELIX_BLOG_LAYOUT_PAGE_TITLE),
				createDate, updateDate);
	}

	public Page getOrCreateFooter() throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(
				BRAVELIX_FOOTER_PAGE_TITLE,
				BravelixPageElementDefaults
						.getDefaultPageContents(BRAVELIX_FOOTER_PAGE_TITLE));
	}

	public Page getOrCreateFooter(String aName) throws Exception {
		String pageName = BRAVELIX_FOOTER_PAGE_TITLE + "." + aName;
		return getOrCreateArchitectPageWithStorageFormat(pageName,
				BravelixPageElementDefaults
						.getDefaultPageContents(BRAVELIX_FOOTER_PAGE_TITLE));
	}

	public Page getOrCreateHeader() throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(
				BRAVELIX_HEADER_PAGE_TITLE,
				BravelixPageElementDefaults
						.getDefaultPageContents(BRAVELIX_HEADER_PAGE_TITLE));
	}

	public Page getOrCreateHeader(String aName) throws Exception {
		String pageName = BRAVELIX_HEADER_PAGE_TITLE + "." + aName;
		return getOrCreateArchitectPageWithStorageFormat(pageName,
				BravelixPageElementDefaults
						.getDefaultPageContents(BRAVELIX_HEADER_PAGE_TITLE));
	}

	/**
	 * Gets the layout page for this space or creates it with the default
	 * layout.
	 * 
	 * @return layout for this space
	 * @throws Exception
	 */
	public Page getOrCreateLayout() throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(
				BRAVELIX_LAYOUT_PAGE_TITLE, BravelixPageElementDefaults
						.getDefaultPageContents(BRAVELIX_LAYOUT_PAGE_TITLE));
	}

	/**
	 * Gets or creates a named layout page holding a copy of the default
	 * layout.
	 * 
	 * @param aName
	 *            suffix of the layout page title
	 * @return named layout page
	 * @throws Exception
	 */
	public Page getOrCreateLayout(String aName) throws Exception {
		String pageName = BRAVELIX_LAYOUT_PAGE_TITLE + "." + aName;
		return getOrCreateArchitectPageWithStorageFormat(pageName,
				BravelixPageElementDefaults
						.getDefaultPageContents(BRAVELIX_LAYOUT_PAGE_TITLE));
	}

	public Page getOrCreateMenu() throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(
				BRAVELIX_MENU_PAGE_TITLE,
				BravelixPageElementDefaults
						.getDefaultPageContents(BRAVELIX_MENU_PAGE_TITLE));
	}

	/**
	 * The one-level, two-level and panels menus all use the title ".bravelix.menu.<aName>" and
	 * differ only in default content. The same aName therefore names the same page in all three.
	 */
	public Page getOrCreateOneLevelMenu(String aName) throws Exception {
		String pageName = BRAVELIX_MENU_PAGE_TITLE + "." + aName;
		return getOrCreateArchitectPageWithStorageFormat(
				pageName,
				BravelixPageElementDefaults
						.getDefaultPageContents(BravelixPageElementDefaults.BRAVELIX_MENU_ONE_LEVEL_DEFAULT_CONTENT));
	}

	public Page getOrCreateTwoLevelMenu(String aName) throws Exception {
		String pageName = BRAVELIX_MENU_PAGE_TITLE + "." + aName;
		return getOrCreateArchitectPageWithStorageFormat(
				pageName,
				BravelixPageElementDefaults
						.getDefaultPageContents(BravelixPageElementDefaults.BRAVELIX_MENU_TWO_LEVEL_DEFAULT_CONTENT));
	}

	public Page getOrCreatePanelsMenu(String aName) throws Exception {
		String pageName = BRAVELIX_MENU_PAGE_TITLE + "." + aName;
		return getOrCreateArchitectPageWithStorageFormat(
				pageName,
				BravelixPageElementDefaults
						.getDefaultPageContents(BravelixPageElementDefaults.BRAVELIX_MENU_PANELS_DEFAULT_CONTENT));
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	/**
	 * Returns null when no entry is stored, which isUsingCustomMenu reads as no custom menu.
	 */
	public String getSpaceKeyForMenu() {
		return getValue(SPACE_KEY_FOR_MENU_KEY, null);
	}

	/**
	 * Tries space-logo.png, then .gif, then .jpg on the space home page, stopping at the first set
	 * path. If the home page has only space-logo.jpg, the first two lookups come back unset and
	 * the jpg path is returned; with none of them the result is whatever the last lookup gave.
	 */
	public String getSpaceOverrideLogoURL() {
		Page homePage = Confluence.getSpaceHomePage(getConfluenceSpace());
		String url = Confluence.attachmentDownloadPath(homePage,
				"space-logo.png");
		if (!BravelixString.isSet(url))
			url = Confluence.attachmentDownloadPath(homePage, "space-logo.gif");
		if (!BravelixString.isSet(url))
			url = Confluence.attachmentDownloadPath(homePage, "space-logo.jpg");
		return url;
	}

	/**
	 * Precedence: a set site-wide override theme wins; otherwise the space's setting is used if
	 * that theme is installed; otherwise the default theme name. For example, a space set to a
	 * theme that is not installed falls back to the default.
	 */
	public String getThemeName() {
		String overrideTheme = BravelixThemeSettings.getOverrideTheme();
		if (BravelixString.isSet(overrideTheme))
			return overrideTheme;

		// either uses theme from setting or the default
		String themeName = getThemeNameSetting();
		return (ThemePlugin.isInstalled(themeName)) ? themeName
				: BravelixThemeSettings.getDefaultThemeName();
	}

	/**
	 * Returns null without reading Bandana when no Confluence space is found for this key, as for
	 * the GLOBAL_CONTEXT wrapper.
	 */
	public String getThemeNameSetting() {
		return (getConfluenceSpace() == null) ? null : getValue(
				SPACE_THEME_NAME, null);
	}

	/**
	 * Reads this space's Bandana entry; what happens when the space is null is left to
	 * BravelixBandanaManager.
	 */
	protected String getValue(String aKey, String defaultValue) {
		return BravelixBandanaManager.getEntry(getConfluenceSpace(), aKey,
				defaultValue);
	}

	/**
	 * Because setValue never stores a blank value, a custom menu set through this class always has
	 * a non-blank space key.
	 */
	public boolean isUsingCustomMenu() {
		return (getSpaceKeyForMenu() != null) ? true : false;
	}

	/**
	 * Does this space have a theme name setting?
	 * 
	 * @return true if this space doesn't have the theme setting
	 */
	public boolean isUsingDefaultTheme() {
		// Also true when no space is found, since getThemeNameSetting then returns null.
		return !BravelixString.isSet(getThemeNameSetting());
	}

	protected void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	/**
	 * With no Confluence space the name becomes the site-wide default theme; otherwise it is
	 * stored for this space, where a blank name deletes the entry and so makes isUsingDefaultTheme
	 * true again.
	 */
	public void setThemeName(String themeName) {
		if (getConfluenceSpace() == null)
			BravelixThemeSettings.setDefaultThemeName(themeName);
		else
			setValue(SPACE_THEME_NAME, themeName);
	}

	/**
	 * A null or blank value deletes the entry instead of storing it, so an unset value and a
	 * cleared one look the same to getValue.
	 */
	protected void setValue(String aKey, String aValue) {
		if (BravelixString.isSet(aValue))
			BravelixBandanaManager.saveEntry(getConfluenceSpace(), aKey, aValue);
		else
			BravelixBandanaManager.deleteEntry(getConfluenceSpace(), aKey);
	}
}
