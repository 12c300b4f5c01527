/*
 * Stores and reads theme settings through BravelixBandanaManager, either per space or site-wide
 * under a null space, and decides which theme a space uses. Bundle requests build a cache key from
 * the cache tweaker, the theme name and an optional media type or custom-code marker. They ask
 * ThemeCssCache or ThemeJavaScriptCache to produce the bundle for that key and return the key even
 * when building fails. CSS and script files are read from built-in resources, a third-party plugin
 * or the theme's own folder, depending on a source name, and CSS is rendered through Velocity
 * first. Shared static state (the cache tweaker and the lazily read override property files) is
 * cleared by resetCaches, which runs on development-mode setting changes and after setTheme.
 */
package com.bravelix.theme.settings;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.webwork.ConfluenceVelocityManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.velocity.ContextUtils;
import com.atlassian.core.util.ClassLoaderUtils;
import com.bravelix.core.confluence.BravelixBandanaManager;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.BravelixDeveloperSettingsListener;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.model.SpaceWrapper;
import com.bravelix.theme.module.BravelixThemeModuleDescriptor;
import com.bravelix.theme.util.ThemePress;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

/**
 * Every field and method is static, so the class keeps no per-instance state and is used only
 * through its static calls.
 */
@SuppressWarnings("deprecation")
public class BravelixThemeSettings implements Cloneable {

	/**
	 * These three source names are compared with the source argument of readCssFile and
	 * readJavascriptFiles to choose the place a file is read from.
	 */
	public static final String THEME_PRESS_BUILT_IN_FILE = "Bravelix Theme Press";
	public static final String THIRD_PARTY_THEME_PRESS_PLUGIN_FILE = "Third-Party Theme Press Plugin";
	public static final String THEME_CUSTOM_CODE_FILE = "Theme Custom Code";
	/**
	 * This value is split like a file list and read from the built-in source ahead of every CSS
	 * list, so this single name gives the resource path css/velocity.css.
	 */
	public static final String VELOCITY_EXTRAS_FOR_CSS = "velocity";

	public static final String BLOG_POST_SUMMARY_LIMIT_KEY = "zenBlogPostSummaryLimit";
	public static final String HIDE_TOOLBAR_GROUPS = "com.zenfoundation.hide.toolbar.groups";
	public static final String SEARCH_TARGET_ELEMENT = "zenSearchTargetElement";
	public static final String NOTIFY_WATCHERS_OFF = "zenNotifyWatchersOffByDefault";

	/**
	 * SITE_MASTER_SPACE_KEY and SPACE_DEFAULT_LOGO_TARGET are stored site-wide under a null space;
	 * QUICK_SEARCH_SPACE_ONLY_ENABLED_KEY is stored both site-wide and per space; the other keys
	 * here are stored per space.
	 */
	public static final String SITE_MASTER_SPACE_KEY = "com.bravelix.site.master.space.key";
	public static final String SPACE_DEFAULT_LOGO_TARGET = "com.zenfoundation.space.default.logo.target";
	public static final String SPACE_LOGO_TARGET_KEY = "com.zenfoundation.space.logo.target";
	public static final String LOGO_FROM_THEME_KEY = "com.zenfoundation.space.logo.from.theme";
	public static final String SPACE_PAGE_NUMBERS_ENABLED_KEY = "com.zenfoundation.space.page.numbers.enabled";
	public static final String QUICK_SEARCH_SPACE_ONLY_ENABLED_KEY = "com.zenfoundation.quick.search.space.only.enabled";
	/**
	 * Each space key entry holds the key of the space where a layout, menu, header, footer or
	 * banner page lives, and it pairs with the page-name entry of the same type below.
	 */
	public static final String SPACE_LAYOUT_SPACE_KEY = "com.bravelix.space.layout.space";
	public static final String SPACE_BLOG_LAYOUT_SPACE_KEY = "com.bravelix.space.blog.layout.space";
	public static final String SPACE_MENU_SPACE_KEY = "com.bravelix.space.menu.space";
	public static final String SPACE_HEADER_SPACE_KEY = "com.bravelix.space.header.space";
	public static final String SPACE_FOOTER_SPACE_KEY = "com.bravelix.space.footer.space";
	public static final String SPACE_BANNER_SPACE_KEY = "com.bravelix.space.banner.space";

	/**
	 * isQuickSearchSpaceOnly compares a stored setting with ENABLED ignoring case.
	 */
	public static final String ENABLED = "enabled";
	public static final String DISABLED = "disabled";

	public static final String USER_TYPE_CONFLUENCE_ADMIN = "Confluence Administrators";
	public static final String USER_TYPE_SPACE_ADMIN = "Space Administrators";
	public static final String USER_TYPE_KNOWN_USER = "Known Users";
	public static final String USER_TYPE_ANONYMOUS = "Anonymous Users";

	/**
	 * cssFilesForZenPlugins only knows these two media types, and getCssCacheKey uses "all" when
	 * no media type is given.
	 */
	public static final String MEDIA_TYPE_ALL = "all";
	public static final String MEDIA_TYPE_PRINT = "print";

	public static final String GLOBAL_SETTINGS_DEFAULT_KEY = "+++GLOBAL_SETTINGS_DEFAULT_KEY+++";

	/**
	 * These entries hold page names that the setters store with a type prefix such as
	 * ".bravelix.menu.", and getArchitectPage looks the pages up by those names.
	 */
	public static final String SPACE_LAYOUT_PAGE_KEY = "com.bravelix.space.layout.page";
	public static final String SPACE_MENU_PAGE_KEY = "com.bravelix.space.menu.page";
	public static final String SPACE_HEADER_PAGE_KEY = "com.bravelix.space.header.page";
	public static final String SPACE_FOOTER_PAGE_KEY = "com.bravelix.space.footer.page";
	public static final String SPACE_BANNER_PAGE_KEY = "com.bravelix.space.banner.page";
	public static final String SPACE_BLOG_LAYOUT_PAGE_KEY = "com.bravelix.space.blog.layout.page";

	public static final String ANONYMOUS = "anonymous";

	/**
	 * Both files are read from the ThemePress config location.
	 */
	public static final String DOMAIN_THEME_OVERRIDES_FILENAME = "domain-theme.properties";
	public static final String GROUP_THEME_OVERRIDES_FILENAME = "group-theme.properties";

	/**
	 * These are loaded from the config files on first use and set back to null by
	 * resetThemeOverridesCache, so the next read loads them again.
	 */
	public static Properties domainThemeOverrides;
	public static Properties groupThemeOverrides;
	/**
	 * This is the first segment of every CSS and JavaScript cache key; it is built once and reused
	 * until resetCaches clears it, after which the next key builds it again.
	 */
	protected static String browserCacheTweaker;

	static {

		// The listener is registered once when the class loads, and every change to external
		// development mode settings then clears all caches held here.
		ExternalDevelopmentModeSettings
				.addListener(new BravelixDeveloperSettingsListener() {
					@Override
					public void externalDevelopmentModeSettingsChanged() {
						BravelixThemeSettings.resetCaches();
					}
				});

	}

	/**
	 * getThemeName(String) receives the resulting key, and when Confluence.getSpace returns no
	 * space for it, the override and default themes are used instead.
	 */
	public static String cssBundle(String mediaType, String pageIdAsString,
			String spaceKey) {

		// fall back to the space of the given page
		if (!BravelixString.isSet(spaceKey)) {
			spaceKey = Confluence.getSpaceKeyFromPage(pageIdAsString);
		}
		String themeName = getThemeName(spaceKey);
		return cssBundle(mediaType, themeName);

	}

	public static String cssBundle(String mediaType, String themeName) {

		// For theme "Dark" and media "print" the key is T/Dark/print, with T the cache tweaker; an
		// empty media type gives T/Dark/all.
		String cacheKey = getCssCacheKey(themeName, mediaType);
		// The CSS is thrown away here because the call only makes the cache build it for this key;
		// on failure the error is logged and the key is still returned.
		try {
			ThemeCssCache.getCSS(cacheKey);
		} catch (ExecutionException ex) {
			BravelixLog.logError(
					"Unable to create CSS for theme " + themeName, ex);
		}
		return cacheKey;

	}

	/**
	 * Builds a joined list of "location/file" names from the CSS list that each Zen plugin module
	 * declares for the requested media type.
	 */
	public static String cssFilesForZenPlugins(String mediaType) {

		BravelixList fullNames = new BravelixList();
		for (BravelixThemeModuleDescriptor zenModule : ThemePress
				.getZenPluginModules()) {
			String cssList = null;
			// Any other media type, null included, leaves cssList unset, so every module is
			// skipped and the result is the join of an empty list.
			if (MEDIA_TYPE_ALL.equalsIgnoreCase(mediaType)) {
				cssList = zenModule.getCssAllMediaFileList();
			} else if (MEDIA_TYPE_PRINT.equalsIgnoreCase(mediaType)) {
				cssList = zenModule.getCssPrintMediaFileList();
			}
			if (!BravelixString.isSet(cssList)) {
				continue;
			}
			for (String file : BravelixString.split(cssList)) {
				fullNames.add(zenModule.getThemePressResourceLocation() + "/"
						+ file);
			}
		}
		return fullNames.join();

	}

	public static Page getArchitectPage(AbstractPage aPage,
			String anArchitectPageType) {

		String architectPageName = getArchitectPageName(aPage,
				anArchitectPageType);
		// A null page, an unknown type or no configured page name all return null without a page
		// lookup.
		if (!BravelixString.isSet(architectPageName)) {
			return null;
		}
		// The page is looked up by name in the space the space's settings name for it, or in the
		// "brikitthemepressdefault" space when none is set.
		String spaceKey = getArchitectSpaceKey(aPage, anArchitectPageType);
		return Confluence.getPage(BravelixString.isSet(spaceKey) ? spaceKey
				: "brikitthemepressdefault", architectPageName);

	}

	public static String getArchitectPageName(AbstractPage aPage,
			String anArchitectPageType) {

		// Each of the six type strings is sent to the matching per-space getter; a page whose
		// getSpace returns null also gives null, because every getter checks for a null space.
		if (aPage == null || !BravelixString.isSet(anArchitectPageType))
			return null;

		else if (".bravelix.menu".equals(anArchitectPageType))
			return getMenuPage(aPage.getSpace());

		else if (".bravelix.header".equals(anArchitectPageType))
			return getHeaderPage(aPage.getSpace());

		else if (".bravelix.footer".equals(anArchitectPageType))
			return getFooterPage(aPage.getSpace());

		else if (".bravelix.banner".equals(anArchitectPageType))
			return getBannerPage(aPage.getSpace());

		else if (".bravelix.layout".equals(anArchitectPageType))
			return getLayoutPage(aPage.getSpace());

		else if (".bravelix.blog.layout".equals(anArchitectPageType))
			return getBlogLayoutPage(aPage.getSpace());

		else
			return null;

	}

	public static String getArchitectSpaceKey(AbstractPage abstractPage,
			String architectPageTitle) {

		// This uses the same six type strings as getArchitectPageName, mapped here to the
		// space-key getters, and a null result makes getArchitectPage fall back to its default
		// space.
		if (abstractPage == null || !BravelixString.isSet(architectPageTitle))
			return null;

		else if (".bravelix.menu".equals(architectPageTitle))
			return getMenuSpace(abstractPage.getSpace());

		else if (".bravelix.header".equals(architectPageTitle))
			return getHeaderSpace(abstractPage.getSpace());

		else if (".bravelix.footer".equals(architectPageTitle))
			return getFooterSpace(abstractPage.getSpace());

		else if (".bravelix.banner".equals(architectPageTitle))
			return getBannerSpace(abstractPage.getSpace());

		else if (".bravelix.layout".equals(architectPageTitle))
			return getLayoutSpace(abstractPage.getSpace());

		else if (".bravelix.blog.layout".equals(architectPageTitle))
			return getBlogLayoutSpace(abstractPage.getSpace());

		else
			return null;

	}

	public static String getBannerPage(Space aSpace) {

		if (aSpace == null)
			return null;
		String key = BravelixBandanaManager.getEntry(aSpace,
				SPACE_BANNER_PAGE_KEY);
		// An empty or unset entry comes back as null, so callers need only a null check; the other
		// page and space getters follow this same pattern.
		return BravelixString.isSet(key) ? key : null;

	}

	public static String getBannerSpace(Space aSpace) {

		if (aSpace == null)
			return null;
		String key = BravelixBandanaManager.getEntry(aSpace,
				SPACE_BANNER_SPACE_KEY);
		return BravelixString.isSet(key) ? key : null;

	}

	public static String getBlogLayoutPage(Space aSpace) {

		if (aSpace == null)
			return null;
		String key = BravelixBandanaManager.getEntry(aSpace,
				SPACE_BLOG_LAYOUT_PAGE_KEY);
		return BravelixString.isSet(key) ? key : null;

	}

	public static String getBlogLayoutSpace(Space aSpace) {

		if (aSpace == null)
			return null;
		String key = BravelixBandanaManager.getEntry(aSpace,
				SPACE_BLOG_LAYOUT_SPACE_KEY);
		return BravelixString.isSet(key) ? key : null;

	}

	/**
	 * Starts from Confluence's Velocity context and adds the theme's default settings, so CSS
	 * templates rendered in readCssFile can use both.
	 */
	protected static Context getCSSVelocityContext(
			ThemeProperties themeProperties) {

		Context velocityContext = ConfluenceVelocityManager
				.getConfluenceVelocityContext();
		ContextUtils.putAll(velocityContext, new VelocityContext(themeProperties
				.defaultSettings()));
		return velocityContext;

	}

	public static String getBrowserCacheTweaker() {

		if (browserCacheTweaker == null) {
			browserCacheTweaker = ThemePress.safeId("cachesafe");
		}
		return browserCacheTweaker;

	}

	/**
	 * The stored name may belong to a theme that is no longer installed, and getDefaultThemeName
	 * checks for that before using it.
	 */
	public static String getConfiguredDefaultThemeName() {

		return BravelixBandanaManager.getEntry(null,
				"com.bravelix.site.theme");

	}

	/**
	 * getThemeNameFromCacheKey reads the theme back from segment 1 of this key, and
	 * getMediaTypeFromCacheKey reads the media type from segment 2.
	 */
	public static String getCssCacheKey(String themeName, String mediaType) {

		return getBrowserCacheTweaker() + "/" + themeName
				+ (BravelixString.isSet(mediaType) ? "/" + mediaType : "/" + MEDIA_TYPE_ALL);

	}

	/**
	 * This waits for Confluence setup, then tries the override theme, then the stored site theme,
	 * and drops the name if it is not installed.
	 */
	public static String getDefaultThemeName() {

		Confluence.waitForConfluenceSetupComplete();
		String themeName = getOverrideTheme();

		// if no override theme, use the configured site default theme
		if (!BravelixString.isSet(themeName)) {
			themeName = getConfiguredDefaultThemeName();
		}
		if (!ThemePlugin.isInstalled(themeName)) {
			themeName = null;
		}

		// if no theme configured, pick first installed theme
		if (themeName == null && !ThemePlugin.getAvailableThemes().isEmpty()) {
			themeName = ThemePlugin.getAvailableThemes().get(0);
			setDefaultThemeName(themeName);
		}
		return themeName;

	}

	protected static Properties getDomainThemeOverrides() {

		// When readProperties returns null, the field stays null and the next call reads the file
		// again.
		if (domainThemeOverrides == null) {
			File propertiesFile = new File(ThemePress.getConfigLocation()
					+ BravelixFile.separator() + DOMAIN_THEME_OVERRIDES_FILENAME);
			domainThemeOverrides = BravelixFile.readProperties(propertiesFile);
		}
		return domainThemeOverrides;

	}

	public static String getFooterPage(Space aSpace) {

		if (aSpace == null)
			return null;
		String key = BravelixBandanaManager.getEntry(aSpace,
				SPACE_FOOTER_PAGE_KEY);
		return BravelixString.isSet(key) ? key : null;

	}

	public static String getFooterSpace(Space aSpace) {

		if (aSpace == null)
			return null;
		String key = BravelixBandanaManager.getEntry(aSpace,
				SPACE_FOOTER_SPACE_KEY);
		return BravelixString.isSet(key) ? key : null;

	}

	protected static Properties getGroupThemeOverrides() {

		// This is loaded the same way as the domain overrides, but from group-theme.properties.
		if (groupThemeOverrides == null) {
			File propertiesFile = new File(ThemePress.getConfigLocation()
					+ BravelixFile.separator() + GROUP_THEME_OVERRIDES_FILENAME);
			groupThemeOverrides = BravelixFile.readProperties(propertiesFile);
		}
		return groupThemeOverrides;

	}

	public static String getHeaderPage(Space aSpace) {

		if (aSpace == null)
			return null;
		String key = BravelixBandanaManager.getEntry(aSpace,
				SPACE_HEADER_PAGE_KEY);
		return BravelixString.isSet(key) ? key : null;

	}

	public static String getHeaderSpace(Space aSpace) {

		if (aSpace == null)
			return null;
		String key = BravelixBandanaManager.getEntry(aSpace,
				SPACE_HEADER_SPACE_KEY);
		return BravelixString.isSet(key) ? key : null;

	}

	public static String getJavaScriptCacheKey(String themeName,
			boolean customCode) {

		// Theme "Dark" gives T/Dark, or T/Dark/theme when customCode is true;
		// isCacheKeyForCustomCode tells the two apart by counting segments.
		return getBrowserCacheTweaker() + "/" + themeName + (customCode ? "/theme" : "");

	}

	public static String getLayoutPage(Space aSpace) {

		if (aSpace == null)
			return null;
		String key = BravelixBandanaManager.getEntry(aSpace,
				SPACE_LAYOUT_PAGE_KEY);
		return BravelixString.isSet(key) ? key : null;

	}

	public static String getLayoutSpace(Space aSpace) {

		if (aSpace == null)
			return null;
		String key = BravelixBandanaManager.getEntry(aSpace,
				SPACE_LAYOUT_SPACE_KEY);
		return BravelixString.isSet(key) ? key : null;

	}

	/**
	 * Returns the space the logo should point to: the stored target if one is set, otherwise the
	 * space's own key when the site default is ".space.home", otherwise null.
	 */
	public static String getLogoTargetSpace(Space aSpace) {

		if (aSpace == null)
			return null;
		String key = BravelixBandanaManager.getEntry(aSpace,
				SPACE_LOGO_TARGET_KEY);
		// check for default value
		if (!BravelixString.isSet(key)
				&& ".space.home".equals(getSpaceDefaultLogoTarget())) {
			return aSpace.getKey();
		}
		return BravelixString.isSet(key) ? key : null;

	}

	public static String getLogoTargetSpace(String spaceKey) {

		return getLogoTargetSpace(Confluence.getSpace(spaceKey));

	}

	/**
	 * T/Dark/print gives "print", and a key with fewer than three segments such as T/Dark gives
	 * "".
	 */
	public static String getMediaTypeFromCacheKey(String cacheKey) {

		List<String> bits = BravelixString.split(cacheKey, "/");
		return bits.size() < 3 ? "" : bits.get(2);

	}

	public static String getMenuPage(Space aSpace) {

		if (aSpace == null)
			return null;
		String key = BravelixBandanaManager.getEntry(aSpace, SPACE_MENU_PAGE_KEY);
		return BravelixString.isSet(key) ? key : null;

	}

	public static String getMenuSpace(Space aSpace) {

		if (aSpace == null)
			return null;
		String key = BravelixBandanaManager.getEntry(aSpace,
				SPACE_MENU_SPACE_KEY);
		return BravelixString.isSet(key) ? key : null;

	}

	/**
	 * Faster than getThemeName() because it doesn't need to wait for Confluence
	 * setup to complete.
	 * 
	 * @return theme name or null
	 */
	public static String getOverrideTheme() {

		return null;

	}

	public static String getQuickSearchSpaceOnly(String spaceKey) {

		return getQuickSearchSpaceOnly(Confluence.getSpace(spaceKey));

	}

	/**
	 * This returns the raw stored string, which may be unset; isQuickSearchSpaceOnly(Space) turns
	 * it into a boolean and falls back to the site-wide value.
	 */
	public static String getQuickSearchSpaceOnly(Space aSpace) {

		return aSpace == null ? null : BravelixBandanaManager.getEntry(aSpace,
				QUICK_SEARCH_SPACE_ONLY_ENABLED_KEY);

	}

	public static Space getSiteMasterSpace() {

		// When no master space key is stored, the lookup is made with a null key.
		return Confluence.getSpace(getSiteMasterSpaceKey());

	}

	public static String getSiteMasterSpaceKey() {

		return BravelixBandanaManager.getEntry(null, SITE_MASTER_SPACE_KEY);

	}

	public static String getSpaceDefaultLogoTarget() {

		return BravelixBandanaManager.getEntry(null, SPACE_DEFAULT_LOGO_TARGET);

	}

	public static String getThemeName(Space aSpace) {

		// Space settings override all other settings
		if (aSpace != null) {
			// A given space returns whatever its wrapper holds, even null or an uninstalled name,
			// because the override and default themes are only used when no space is passed.
			return SpaceWrapper.get(aSpace).getThemeName();
		}

		// Override theme
		String overrideTheme = getOverrideTheme();
		if (BravelixString.isSet(overrideTheme)) {
			return overrideTheme;
		}
		return getDefaultThemeName();

	}

	public static String getThemeName(String spaceKey) {

		return getThemeName(Confluence.getSpace(spaceKey));

	}

	public static String getThemeNameFromCacheKey(String cacheKey) {

		List<String> bits = BravelixString.split(cacheKey, "/");
		// T/Dark/print and T/Dark both give "Dark", and a key with a single segment such as "Dark"
		// gives that segment.
		return bits.get(bits.size() == 1 ? 0 : 1);

	}

	public static List<String> getThemeNames() {

		return ThemePlugin.getAvailableThemes();

	}

	public static ThemeProperties getThemeProperties(
			AbstractPage aPage) {

		return getThemeProperties(Confluence.getSpaceKey(aPage));

	}

	/**
	 * A page, when there is one, takes precedence over spaceKey, and its own space is used.
	 */
	public static ThemeProperties getThemeProperties(
			AbstractPage aPage, String spaceKey) {

		return aPage == null ? getThemeProperties(spaceKey)
				: getThemeProperties(aPage);

	}

	public static ThemeProperties getThemeProperties(long pageId) {

		// The id is resolved to a page or blog post and then goes through the page overload.
		return getThemeProperties(Confluence.getPageOrBlogPost(pageId));

	}

	public static ThemeProperties getThemeProperties(String pageIdAsString,
			String spaceKey) {

		return getThemeProperties(Confluence.getPageOrBlogPost(pageIdAsString),
				spaceKey);

	}

	public static ThemeProperties getThemeProperties(Space aSpace) {

		// Every getThemeProperties overload ends up here, so each one waits for Confluence setup
		// before it works out the theme name.
		Confluence.waitForConfluenceSetupComplete();
		String themeName = getThemeName(aSpace);
		return ThemeProperties.getThemeProperties(themeName);

	}

	public static ThemeProperties getThemeProperties(String spaceKey) {

		return getThemeProperties(Confluence.getSpace(spaceKey));

	}

	public static boolean isCacheKeyForCustomCode(String cacheKey) {

		List<String> bits = BravelixString.split(cacheKey, "/");
		// JavaScript keys have three segments only when customCode was set, so T/Dark/theme gives
		// true and T/Dark gives false; CSS keys always have three segments.
		return bits.size() > 2;

	}

	/**
	 * Theme is the default theme. This takes under consideration the possible
	 * override theme.
	 */
	public static boolean isConfiguredDefaultTheme(String themeName) {

		// getDefaultThemeName waits for setup and may save the first installed theme as the
		// default while answering.
		return themeName != null && themeName.equals(getDefaultThemeName());

	}

	public static boolean isQuickSearchSpaceOnly() {

		// The site-wide setting counts as off when nothing is stored.
		return BravelixBandanaManager.getBooleanEntry(null,
				QUICK_SEARCH_SPACE_ONLY_ENABLED_KEY, false);

	}

	public static boolean isQuickSearchSpaceOnly(String spaceKey) {

		return isQuickSearchSpaceOnly(Confluence.getSpace(spaceKey));

	}

	public static boolean isQuickSearchSpaceOnly(Space aSpace) {

		// An unset per-space value falls back to the site-wide setting; otherwise "Enabled" in any
		// case counts as on, and so does any value that BravelixBoolean.booleanValue takes as
		// true.
		String setting = getQuickSearchSpaceOnly(aSpace);
		if (!BravelixString.isSet(setting)) {
			return isQuickSearchSpaceOnly();
		}
		return BravelixBoolean.booleanValue(setting)
				|| ENABLED.equalsIgnoreCase(setting);

	}

	public static boolean isUsingTheme(String spaceKey, String themeName) {

		// Only spaces that isBravelix accepts can match. Theme names are compared ignoring case.
		return ThemePress.isBravelix(spaceKey)
				&& BravelixString.isSet(themeName)
				&& themeName.equalsIgnoreCase(SpaceWrapper.get(spaceKey)
						.getThemeName());

	}

	public static String javaScriptBundle(String pageIdAsString,
			String spaceKey, boolean customCode) {

		// fall back to the space of the given page
		if (!BravelixString.isSet(spaceKey)) {
			// An unset spaceKey is replaced by the space of the given page, in the same way
			// cssBundle does it.
			spaceKey = Confluence.getSpaceKeyFromPage(pageIdAsString);
		}
		String themeName = getThemeName(spaceKey);
		return javaScriptBundle(themeName, customCode);

	}

	public static String javaScriptBundle(String themeName, boolean customCode) {

		// For theme "Dark" this gives T/Dark, or T/Dark/theme when customCode is true.
		String cacheKey = getJavaScriptCacheKey(themeName, customCode);
		try {
			// The script is thrown away here because the call only makes the cache build it; a
			// failure is logged and the key is still returned.
			ThemeJavaScriptCache.getJavaScript(cacheKey);
		} catch (ExecutionException ex) {
			BravelixLog.logError("Unable to create JavaScript for theme "
					+ themeName, ex);
		}
		return cacheKey;

	}

	/**
	 * Joins "location/file" names for every script listed by a Zen plugin module, and modules with
	 * no script list are skipped.
	 */
	public static String javascriptFilesForZenPlugins() {

		BravelixList fullNames = new BravelixList();
		for (BravelixThemeModuleDescriptor zenModule : ThemePress
				.getZenPluginModules()) {
			String scriptList = zenModule.getScriptsFileList();
			if (!BravelixString.isSet(scriptList)) {
				continue;
			}
			for (String file : BravelixString.split(scriptList)) {
				fullNames.add(zenModule.getThemePressResourceLocation() + "/" + file);
			}
		}
		return fullNames.join();

	}

	protected static void readCssFile(StringBuilder buffer, String themeName,
			Context velocityContext, String source, String cssFilename) {

		String extraResourceLocation = "";
		// Only the first slash splits the name: "lib/grid" gives lib/css/grid.css, and "a/b/c"
		// gives a/css/b/c.css.
		int split = cssFilename.indexOf("/");
		if (split != -1) {
			extraResourceLocation = cssFilename.substring(0, split + 1);
			cssFilename = cssFilename.substring(split + 1);
		}
		String resourcePath = extraResourceLocation + "css" + "/"
				+ cssFilename + ".css";
		String filePath = ThemeResourceServlet
				.getServerFileLocation(resourcePath);

		// Read the CSS file
		String contents = null;
		try {
			// Built-in files are read from disk at the server file location in developer mode and
			// from the class path otherwise, and a file missing from disk in developer mode fails
			// straight away.
			if (THEME_PRESS_BUILT_IN_FILE.equals(source)) {
				if (ExternalDevelopmentMode.isDeveloperMode() && !new File(filePath).exists()) {
					throw new Exception("File not found: " + filePath);
				}
				contents = (ExternalDevelopmentMode.isDeveloperMode()) ? BravelixFile
						.readFile(filePath)
						: BravelixFile.readInputStream(ClassLoaderUtils
								.getResourceAsStream(filePath,
										BravelixThemeSettings.class));
			} else if (THIRD_PARTY_THEME_PRESS_PLUGIN_FILE.equals(source)) {
				// Third-party plugin files are read from disk in developer mode; otherwise they
				// come from the plugin accessor by resource path instead of server file path.
				contents = (ExternalDevelopmentMode.isDeveloperMode()) ? BravelixFile
						.readFile(filePath)
						: BravelixFile.readInputStream(Confluence
								.getPluginAccessor().getDynamicResourceAsStream(
										resourcePath));
			} else if (THEME_CUSTOM_CODE_FILE.equals(source)) {
				// Custom code files come from the theme's own resource folder, and a missing file
				// throws so that the catch below handles it.
				File themeFile = ThemePlugin.getThemeResourceFile(themeName,
						resourcePath);
				if (!themeFile.exists()) {
					throw new Exception("File not found: "
							+ themeFile.getAbsolutePath());
				}
				contents = BravelixFile.readFile(themeFile);
			}
		} catch (Exception ex) {
			// Only log the warning when caches are enabled
			if (ExternalDevelopmentModeSettings.cachesEnabled()) {
				BravelixLog.logWarning("Failed to read CSS file in " + source
						+ ": " + filePath);
			}
			// Returning here leaves out both the header and the body for this file, and the
			// remaining files are still appended by the caller's loop.
			return;
		}

		// Each file is preceded by a banner comment with its name, followed by its
		// Velocity-rendered contents and two blank lines.
		buffer.append("\n\n/********************\n " + cssFilename
				+ ".css \n********************/\n\n");
		buffer.append(VelocityUtils.getRenderedContent(contents,
				velocityContext));
		buffer.append("\n\n");

	}

	protected static void readCssFiles(StringBuilder buffer, String cssList,
			String themeName, Context velocityContext, String source) {

		for (String filename : BravelixString.split(VELOCITY_EXTRAS_FOR_CSS)) {
			// the built-in Velocity extras are read before the listed files
			readCssFile(buffer, themeName, velocityContext,
					THEME_PRESS_BUILT_IN_FILE, filename);
		}
		// Because the extras are read on every call, a bundle built from several lists contains
		// velocity.css once per call.
		for (String filename : BravelixString.split(cssList)) {
			readCssFile(buffer, themeName, velocityContext, source, filename);
		}

	}

	protected static void readJavascriptFiles(StringBuilder buffer,
			String javascriptList, String themeName, String source) {

		for (String filename : BravelixString.split(javascriptList)) {
			String extraResourceLocation = "";
			// Paths are built with the same first-slash rule as in readCssFile but with scripts
			// and .js, so "lib/menu" gives lib/scripts/menu.js.
			int split = filename.indexOf("/");
			if (split != -1) {
				extraResourceLocation = filename.substring(0, split + 1);
				filename = filename.substring(split + 1);
			}
			String resourcePath = extraResourceLocation + "scripts" + "/"
					+ filename + ".js";
			String filePath = ThemeResourceServlet
					.getServerFileLocation(resourcePath);

			// Read the JavaScript file
			String contents = null;
			try {
				if (THEME_PRESS_BUILT_IN_FILE.equals(source)) {
					if (ExternalDevelopmentMode.isDeveloperMode()) {
						if (!new File(filePath).exists()) {
							throw new Exception("File not found: " + filePath);
						}
						contents = BravelixFile.readFile(filePath);
					} else {
						InputStream inputStream = ClassLoaderUtils
								.getResourceAsStream(filePath,
										BravelixThemeSettings.class);
						contents = BravelixFile.readInputStream(inputStream);
					}
				} else if (THIRD_PARTY_THEME_PRESS_PLUGIN_FILE.equals(source)) {
					contents = (ExternalDevelopmentMode.isDeveloperMode()) ? BravelixFile
							.readFile(filePath)
							: BravelixFile
									.readInputStream(Confluence
											.getPluginAccessor()
											.getDynamicResourceAsStream(
													resourcePath));
				} else if (THEME_CUSTOM_CODE_FILE.equals(source)) {
					File themeFile = ThemePlugin.getThemeResourceFile(
							themeName, resourcePath);
					if (!themeFile.exists()) {
						throw new Exception("File not found: "
								+ themeFile.getAbsolutePath());
					}
					contents = BravelixFile.readFile(themeFile);
				}
			} catch (Exception ex) {
				// Unlike CSS, a failed script read is always logged, as an error, and the loop
				// goes on to the next file.
				BravelixLog.logError("Failed to read JavaScript file in "
						+ source + ": " + filePath);
				continue;
			}

			buffer.append("\n\n/********************\n " + filename
					+ ".js \n********************/\n\n");
			// Scripts are appended as read, with no Velocity rendering and no trailing blank
			// lines.
			buffer.append(contents);

		}

	}

	protected static void resetBrowserCacheTweaker() {

		browserCacheTweaker = null;

	}

	public static void resetCaches() {

		// This clears the themes, the tweaker, the CSS cache and the override files, so later keys
		// and CSS bundles are built again from current settings.
		ThemePlugin.resetThemes();
		resetBrowserCacheTweaker();
		ThemeCssCache.reset();
		resetThemeOverridesCache();

	}

	protected static void resetThemeOverridesCache() {

		domainThemeOverrides = null;
		groupThemeOverrides = null;

	}

	public static void setBannerPage(Space aSpace, String aPageName) {

		if (aSpace == null)
			return;
		// Names are stored with the type prefix, so "main" becomes ".bravelix.banner.main". Names
		// already starting with the prefix are kept unchanged. aPageName must not be null.
		if (!aPageName.startsWith(".bravelix.banner")) {
			aPageName = ".bravelix.banner." + aPageName;
		}
		BravelixBandanaManager.saveEntry(aSpace, SPACE_BANNER_PAGE_KEY,
				aPageName);

	}

	public static void setBannerSpace(Space aSpace, String spaceKey) {

		if (aSpace == null)
			return;
		// The space key is stored as given, with no prefix and no check that the space exists.
		BravelixBandanaManager.saveEntry(aSpace, SPACE_BANNER_SPACE_KEY,
				spaceKey);

	}

	public static void setBlogLayoutPage(Space aSpace, String aPageName) {

		if (aSpace == null)
			return;
		// Same prefix rule: "post" becomes ".bravelix.blog.layout.post".
		if (!aPageName.startsWith(".bravelix.blog.layout")) {
			aPageName = ".bravelix.blog.layout." + aPageName;
		}
		BravelixBandanaManager.saveEntry(aSpace, SPACE_BLOG_LAYOUT_PAGE_KEY,
				aPageName);

	}

	public static void setBlogLayoutSpace(Space aSpace, String spaceKey) {

		if (aSpace == null)
			return;
		BravelixBandanaManager.saveEntry(aSpace, SPACE_BLOG_LAYOUT_SPACE_KEY,
				spaceKey);

	}

	/**
	 * The name is stored without an installed check; getDefaultThemeName checks it when reading.
	 */
	public static void setDefaultThemeName(String themeName) {

		BravelixBandanaManager.saveEntry(null,
				"com.bravelix.site.theme", themeName);

	}

	public static void setFooterPage(Space aSpace, String aPageName) {

		if (aSpace == null)
			return;
		// Same prefix rule: "main" becomes ".bravelix.footer.main".
		if (!aPageName.startsWith(".bravelix.footer")) {
			aPageName = ".bravelix.footer." + aPageName;
		}
		BravelixBandanaManager.saveEntry(aSpace, SPACE_FOOTER_PAGE_KEY,
				aPageName);

	}

	public static void setFooterSpace(Space aSpace, String spaceKey) {

		if (aSpace == null)
			return;
		BravelixBandanaManager.saveEntry(aSpace, SPACE_FOOTER_SPACE_KEY,
				spaceKey);

	}

	public static void setHeaderPage(Space aSpace, String aPageName) {

		if (aSpace == null)
			return;
		// Same prefix rule: "main" becomes ".bravelix.header.main".
		if (!aPageName.startsWith(".bravelix.header")) {
			aPageName = ".bravelix.header." + aPageName;
		}
		BravelixBandanaManager.saveEntry(aSpace, SPACE_HEADER_PAGE_KEY,
				aPageName);

	}

	public static void setHeaderSpace(Space aSpace, String spaceKey) {

		if (aSpace == null)
			return;
		BravelixBandanaManager.saveEntry(aSpace, SPACE_HEADER_SPACE_KEY,
				spaceKey);

	}

	public static void setHideToolbarGroupNames(String groups) {

		// Group names are stored site-wide, as one string in the form the caller passes.
		BravelixBandanaManager.saveEntry(null, HIDE_TOOLBAR_GROUPS, groups);

	}

	public static void setLayoutPage(Space aSpace, String aPageName) {

		if (aSpace == null)
			return;
		// Same prefix rule: "main" becomes ".bravelix.layout.main". The blog layout prefix does not
		// start with this one, so the two stay distinct.
		if (!aPageName.startsWith(".bravelix.layout")) {
			aPageName = ".bravelix.layout." + aPageName;
		}
		BravelixBandanaManager.saveEntry(aSpace, SPACE_LAYOUT_PAGE_KEY,
				aPageName);

	}

	public static void setLayoutSpace(Space aSpace, String spaceKey) {

		if (aSpace == null)
			return;
		BravelixBandanaManager.saveEntry(aSpace, SPACE_LAYOUT_SPACE_KEY,
				spaceKey);

	}

	public static void setLogoFromTheme(Space aSpace, String filename) {

		if (aSpace == null)
			return;
		// The filename is stored as given under the per-space logo-from-theme key.
		BravelixBandanaManager.saveEntry(aSpace, LOGO_FROM_THEME_KEY, filename);

	}

	public static void setLogoTargetSpace(Space aSpace, String targetSpaceKey) {

		if (aSpace == null)
			return;
		// Storing an unset value lets getLogoTargetSpace fall back to the site default logo
		// target.
		BravelixBandanaManager.saveEntry(aSpace, SPACE_LOGO_TARGET_KEY,
				targetSpaceKey);

	}

	public static void setMenuPage(Space aSpace, String aPageName) {

		if (aSpace == null)
			return;
		// Same prefix rule: "main" becomes ".bravelix.menu.main".
		if (!aPageName.startsWith(".bravelix.menu")) {
			aPageName = ".bravelix.menu." + aPageName;
		}
		BravelixBandanaManager.saveEntry(aSpace, SPACE_MENU_PAGE_KEY, aPageName);

	}

	public static void setMenuSpace(Space aSpace, String spaceKey) {

		if (aSpace == null)
			return;
		BravelixBandanaManager.saveEntry(aSpace, SPACE_MENU_SPACE_KEY, spaceKey);

	}

	public static void setPageNumbersEnabled(Space aSpace, String isEnabled) {

		if (aSpace == null)
			return;
		// The string is stored as given, and the value is not interpreted here.
		BravelixBandanaManager.saveEntry(aSpace,
				SPACE_PAGE_NUMBERS_ENABLED_KEY, isEnabled);

	}

	public static void setQuickSearchSpaceOnly(String isEnabled) {

		// isQuickSearchSpaceOnly() reads this site-wide value as a boolean, and spaces with no
		// value of their own fall back to it.
		BravelixBandanaManager.saveEntry(null,
				QUICK_SEARCH_SPACE_ONLY_ENABLED_KEY, isEnabled);

	}

	public static void setQuickSearchSpaceOnly(Space aSpace, String isEnabled) {

		if (aSpace == null)
			return;
		// Storing an unset value makes isQuickSearchSpaceOnly(Space) use the site-wide value for
		// this space.
		BravelixBandanaManager.saveEntry(aSpace,
				QUICK_SEARCH_SPACE_ONLY_ENABLED_KEY, isEnabled);

	}

	public static void setSiteMasterSpaceKey(String spaceKey) {

		// An unset or empty key deletes the entry instead of storing an empty value.
		if (BravelixString.isSet(spaceKey)) {
			BravelixBandanaManager.saveEntry(null, SITE_MASTER_SPACE_KEY,
					spaceKey);
		} else {
			BravelixBandanaManager.deleteEntry(null, SITE_MASTER_SPACE_KEY);
		}

	}

	public static void setSpaceDefaultLogoTarget(String defaultSetting) {

		BravelixBandanaManager.saveEntry(null, SPACE_DEFAULT_LOGO_TARGET,
				defaultSetting);

	}

	public static void setTheme(String spaceKey, String themeName) {

		// The caches are cleared after the change, so later bundle requests get new keys and build
		// CSS for the new theme.
		SpaceWrapper.get(spaceKey).setThemeName(themeName);
		resetCaches();

	}

}
