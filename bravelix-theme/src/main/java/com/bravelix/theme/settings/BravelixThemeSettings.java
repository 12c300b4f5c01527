/*
 * Resolves theme settings for Confluence spaces and pages, caches them, and builds cached CSS and
 * JavaScript bundles from them. A settings object is a map from string keys to String or Boolean
 * values. Its static builders start from the constructor defaults, add the chosen theme's
 * properties, then add space values from BravelixSpace, and finish by storing a computed sizes
 * JSON string under ZEN_SIZES. cssBundle and javascriptBundle read file lists from three sources
 * and store the joined text in ThemeCssCache under keys that start with the browser cache tweaker.
 * resetCaches clears the tweaker, the settings and bundle caches and several theme caches
 * together. It runs from the static developer-settings listener and from setTheme. The many small
 * getters and setters read or write Bandana entries directly rather than going through the cached
 * settings objects.
 */
package com.bravelix.theme.settings;

import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.json.parser.JSONObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.webwork.ConfluenceVelocityManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.velocity.ContextUtils;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.user.User;
import com.bravelix.architect.model.BravelixSpace;
import com.bravelix.architect.model.PageSectionCache;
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
import com.bravelix.theme.draw.SpriteMaker;
import com.bravelix.theme.module.BravelixThemeModuleDescriptor;
import com.bravelix.theme.util.ThemePress;
import com.opensymphony.util.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

/**
 * Holds one resolved set of theme settings, with typed getters that fall back to defaults. Cached
 * instances are handed out as-is to every caller. getSettings(AbstractPage) therefore clones the
 * space instance before it puts ZEN_SIZES, which leaves the space instance unchanged.
 */
public class BravelixThemeSettings implements Cloneable {

	// Root of the page settings keys
	public static final String PAGE_SETTINGS_KEY_ROOT = "com.zenfoundation.configuration.page";

	/**
	 * The three source labels choose how readCssFile and readJavascriptFiles load a file: from the
	 * class loader or disk, from the plugin accessor, or from the space's theme directory. They
	 * also appear in the failure log messages.
	 */
	public static final String ZEN_FILE_SOURCE = "Zen Foundation";

	public static final String ZEN_PLUGIN_FILE_SOURCE = "Third-Party Zen Plugin";

	public static final String ZEN_THEME_FILE_SOURCE = "Theme Plugin";

	// The velocity files that are used for CSS
	public static final String VELOCITY_EXTRAS_FOR_CSS = "velocity";

	/**
	 * The same key serves as a Bandana entry and as a settings map key. getSettings(Space) copies
	 * the raw Bandana value into the map under this name.
	 */
	public static final String SPACE_KEY_FOR_MENU_KEY = "zenSpaceKeyForMenu";
	
	/**
	 * Put only when the resolved theme name is installed. A null from getSelectedThemeName
	 * therefore means the default theme was used. getDefaultSettings never sets it.
	 */
	public static final String DEFAULT_THEME_KEY = "zenDefaultTheme";
	/**
	 * Stored by setCurrentSizeChoice as a personal information text property, not in the settings
	 * map.
	 */
	public static final String SIZE_KEY = "zenSize";
	public static final String LOGO_KEY = "bravelixLogo";
	public static final String THEME_OVERRIDES_GLOBAL_LOGO_KEY = "zenThemeOverridesGlobalLogo";
	/**
	 * The constructor seeds "150" under this same key string, and getBlogPostSummaryLimit also
	 * falls back to 150 when the value does not parse.
	 */
	public static final String BLOG_POST_SUMMARY_LIMIT_KEY = "zenBlogPostSummaryLimit";
	public static final String NEW_WINDOW_FOR_OUTSIDE_LINKS_KEY = "zenNewWindowForOutsideLinks";

	/**
	 * Pixel values read through getInteger. A missing or non-integer value such as "20px" falls
	 * back to the matching _DEFAULT constant below.
	 */
	public static final String ZEN_CANVAS_WIDTH = "zenCanvasWidthPixels";
	public static final String ZEN_CANVAS_GUTTER = "zenCanvasGutterPixels";
	public static final String ZEN_CANVAS_MARGIN = "zenCanvasMarginPixels";
	public static final String ZEN_SECTION_BORDER_WIDTH = "zenSectionBorderWidthPixels";

	/**
	 * Percent widths read through getFloat. Both three-column keys share
	 * ZEN_THREE_COLUMN_COLUMN_WIDTH_DEFAULT, and the two-column value is used for both sides.
	 */
	public static final String ZEN_TWO_COLUMN_COLUMN_WIDTH = "zenTwoColumnLayoutColumnWidthPercent";
	public static final String ZEN_THREE_COLUMN_LEFT_COLUMN_WIDTH = "zenThreeColumnLayoutLeftColumnWidthPercent";
	public static final String ZEN_THREE_COLUMN_RIGHT_COLUMN_WIDTH = "zenThreeColumnLayoutRightColumnWidthPercent";

	/**
	 * Main-column keys feed sectionPadding in ZEN_SIZES. Side-column keys feed the sectionPadding
	 * of both the two-column and three-column objects.
	 */
	public static final String ZEN_MAIN_COLUMN_SECTION_PADDING = "zenMainColumnSectionPaddingPixels";
	public static final String ZEN_MAIN_COLUMN_SECTION_PADDING_SIDE = "zenMainColumnSectionPaddingSidePixels";
	public static final String ZEN_SIDE_COLUMN_SECTION_PADDING = "zenSideColumnSectionPaddingPixels";
	public static final String ZEN_SIDE_COLUMN_SECTION_PADDING_SIDE = "zenSideColumnSectionPaddingSidePixels";

	/**
	 * With all defaults: section margin = 18/2 + 2*1 = 11, canvas padding = max(0, 32 - 11) = 21,
	 * and available width = 1120 - 2*21 = 1078.
	 */
	public static final int ZEN_CANVAS_WIDTH_DEFAULT = 1120;

	public static final int ZEN_CANVAS_GUTTER_DEFAULT = 18;

	public static final int ZEN_CANVAS_MARGIN_DEFAULT = 32;

	public static final int ZEN_MAIN_COLUMN_SECTION_PADDING_DEFAULT = 20;

	public static final int ZEN_MAIN_COLUMN_SECTION_PADDING_SIDE_DEFAULT = 34;

	public static final int ZEN_SIDE_COLUMN_SECTION_PADDING_DEFAULT = 20;

	public static final int ZEN_SIDE_COLUMN_SECTION_PADDING_SIDE_DEFAULT = 20;

	public static final float ZEN_TWO_COLUMN_COLUMN_WIDTH_DEFAULT = 26.4f;

	public static final float ZEN_THREE_COLUMN_COLUMN_WIDTH_DEFAULT = 22.4f;

	/**
	 * PRELOAD_IMAGES_KEY holds a list string that getPreloadImages splits.
	 * ENABLE_PRELOAD_IMAGES_KEY is read with a default of true.
	 */
	public static final String PRELOAD_IMAGES_KEY = "zenPreloadImages";
	public static final String ENABLE_PRELOAD_IMAGES_KEY = "zenEnablePreloadImages";
	public static final String GOOGLE_ANALYTICS_ID = "googleAnalyticsID";
	public static final String LANDING_SPACE_KEY = "landingSpaceKey";
	public static final String SUPPRESS_BOOKMARKS_KEY = "suppressBookmarks";
	public static final String REQUIRE_LABEL_KEY = "requireLabel";

	/**
	 * The colour getters have no fallback here, so a theme that supplies no value under one of
	 * these keys yields null.
	 */
	public static final String PRIMARY_COLOR = "primaryColor";
	public static final String SECONDARY_COLOR = "secondaryColor";
	public static final String TERTIARY_COLOR = "tertiaryColor";
	public static final String DARK_COLOR = "darkColor";
	public static final String MEDIUM_COLOR = "mediumColor";
	public static final String LIGHT_COLOR = "lightColor";
	public static final String DARK_GRAY_COLOR = "darkGrayColor";
	public static final String MEDIUM_GRAY_COLOR = "mediumGrayColor";
	public static final String LIGHT_GRAY_COLOR = "lightGrayColor";
	public static final String WHITE_COLOR = "whiteColor";
	public static final String BACKGROUND_COLOR = "zenBackgroundColor";
	public static final String TEXT_COLOR = "zenTextColor";
	public static final String LINK_COLOR = "zenLinkColor";

	public static final String ICON_GRADIENT_START_KEY = "iconGradientStart";
	public static final String ICON_GRADIENT_STOP_KEY = "iconGradientStop";
	public static final String ICON_OPACITY_KEY = "iconOpacity";

	public static final String HOVER_GRADIENT_START_KEY = "hoverGradientStart";
	public static final String HOVER_GRADIENT_STOP_KEY = "hoverGradientStop";
	public static final String HOVER_OPACITY_KEY = "hoverOpacity";

	public static final String WATERMARK_GRADIENT_START_KEY = "watermarkGradientStart";
	public static final String WATERMARK_GRADIENT_STOP_KEY = "watermarkGradientStop";
	public static final String WATERMARK_OPACITY_KEY = "watermarkOpacity";

	public static final String GRADIENT_JSON_KEY = "gradients";

	/**
	 * addSettings writes these page-number keys after the theme's properties, so the space's
	 * values replace any theme values.
	 */
	public static final String PAGE_NUMBER_DELIMITER_KEY = "zenPageNumberDelimiter";
	public static final String END_PAGE_NUMBER_WITH_DELIMITER_KEY = "zenEndPageNumberWithDelimiter";
	public static final String PAGE_NUMBER_SEPARATOR_KEY = "zenPageNumberSeparator";
	public static final String SHOW_PAGE_NUMBERS_KEY = "zenShowPageNumbers";

	/**
	 * The show-comments, labels and metadata keys are likewise written per space by addSettings.
	 * The other display keys below come only from the theme map and are read with getBoolean,
	 * whose default differs per key.
	 */
	public static final String SHOW_COMMENTS_KEY = "zenShowComments";
	public static final String SHOW_LABELS_KEY = "zenShowLabels";
	public static final String SHOW_PAGE_META_DATA_KEY = "zenShowPageMetaData";
	public static final String DISPLAY_LABELS_COMMENTS_NO_SECTIONS = "zenLabelsAndCommentsWithoutSections";
	public static final String SHOW_SPACE_SIDEBAR = "zenShowSpaceSidebar";
	public static final String SHOW_USER_NAME_ON_TOOLBAR = "zenToolbarShowUserName";
	public static final String SHOW_DASHBOARD_TO_ALL_USERS = "zenShowDashboardToAllUsers";
	public static final String SHOW_SPACE_SIDEBAR_DEFAULT = "zenShowSpaceSidebarByDefault";
	public static final String TOOLBAR_SHOW_DEFAULT = "zenToolbarShowDefault";
	public static final String TOOLBAR_ENABLE_FOR_ANONYMOUS_USERS = "zenToolbarEnableForAnonymousUsers";
	public static final String TOOLBAR_HIDE_ELEMENTS = "zenToolbarHideElements";
	public static final String TOOLBAR_HIDE_ELEMENTS_FOR_ANONYMOUS = "zenToolbarHideElementsForAnonymousUsers";
	/**
	 * Kept as a global Bandana entry, stored with a null space, and never copied into the settings
	 * map.
	 */
	public static final String HIDE_TOOLBAR_GROUPS = "com.zenfoundation.hide.toolbar.groups";
	public static final String SEARCH_TARGET_ELEMENT = "zenSearchTargetElement";
	public static final String HIDE_COMMENTS_FOR_ANONYMOUS = "zenHideCommentsForAnonymous";
	public static final String HIDE_LABELS_FOR_ANONYMOUS = "zenHideLabelsForAnonymous";
	public static final String SUPPRESS_BLOG_LIST_NAVIGATOR = "zenSuppressBlogListNavigator";
	public static final String SHOW_SITE_LANDING_PAGE_BREADCRUMB = "showSiteLandingPageBreadcrumb";
	public static final String SHOW_WELCOME_MESSAGE = "showWelcomeMessage";
	public static final String MAX_BREADCRUMBS_BEFORE_COLLAPSE = "maxBreadcrumbsBeforeCollapse";
	public static final String USE_CLASSIC_METADATA_FORMAT = "zenUseClassicMetadataFormat";
	public static final String ALWAYS_SHOW_EDIT_BUTTONS = "zenAlwaysShowEditButtons";

	public static final String NOTIFY_WATCHERS_OFF = "zenNotifyWatchersOffByDefault";

	/**
	 * Both font ids are trimmed to null by their getters, so a blank value reads as null.
	 */
	public static final String TYPE_KIT_ID = "bravelixTypekitId";
	public static final String FONTS_COM_ID = "bravelixFontsComId";
	public static final String FLAG_ANCESTOR_LINKS_KEY = "zenFlagAncestorLinks";

	/**
	 * A global Bandana entry. setSiteMasterSpaceKey deletes it when given a blank key instead of
	 * storing a blank.
	 */
	public static final String SITE_MASTER_SPACE_KEY = "com.bravelix.site.master.space.key";
	/**
	 * A global setting. When it equals ".space.home" and a space has no SPACE_LOGO_TARGET_KEY
	 * entry, getLogoTargetSpace returns that space's own key.
	 */
	public static final String SPACE_DEFAULT_LOGO_TARGET = "com.zenfoundation.space.default.logo.target";
	public static final String SPACE_LOGO_TARGET_KEY = "com.zenfoundation.space.logo.target";
	public static final String LOGO_FROM_THEME_KEY = "com.zenfoundation.space.logo.from.theme";
	public static final String SPACE_PAGE_NUMBERS_ENABLED_KEY = "com.zenfoundation.space.page.numbers.enabled";
	public static final String DRAFTS_DISABLED_KEY = "com.zenfoundation.drafts.disabled";
	public static final String QUICK_SEARCH_SPACE_ONLY_ENABLED_KEY = "com.zenfoundation.quick.search.space.only.enabled";
	public static final String PERFORMANCE_OPTIMIZATION_ENABLED_KEY = "com.zenfoundation.performance.optimization.enabled";

	public static final String SPACE_DRAFT_SHARING_ENABLED_KEY = "com.zenfoundation.space.draft.sharing.enabled";
	public static final String SPACE_DRAFT_SHARING_USERNAME_KEY = "com.zenfoundation.space.draft.sharing.username";

	public static final String PUBLISHER_GROUPS_KEY = "com.zenfoundation.space.publisher.groups";

	/**
	 * Per-space Bandana keys naming the space that supplies each architect page.
	 * getArchitectSpaceKey maps each fixed page title to one of these.
	 */
	public static final String SPACE_LAYOUT_SPACE_KEY = "com.bravelix.space.layout.space";
	public static final String SPACE_BLOG_LAYOUT_SPACE_KEY = "com.bravelix.space.blog.layout.space";
	public static final String SPACE_MENU_SPACE_KEY = "com.bravelix.space.menu.space";
	public static final String SPACE_HEADER_SPACE_KEY = "com.bravelix.space.header.space";
	public static final String SPACE_FOOTER_SPACE_KEY = "com.bravelix.space.footer.space";
	public static final String SPACE_BANNER_SPACE_KEY = "com.bravelix.space.banner.space";

	/**
	 * getSizes returns these three choices in this order.
	 */
	public static final String SMALL_SIZE = "small";
	public static final String MEDIUM_SIZE = "medium";
	public static final String LARGE_SIZE = "large";

	/**
	 * Kept as a personal information boolean property rather than in the settings map.
	 */
	public static final String FULL_WIDTH_KEY = "zen.display.full.width";

	/**
	 * Read as a string by getColumnSizesJSON. Unlike ZEN_SIZES, this class never computes it.
	 */
	public static final String COLUMN_SIZES = "column.sizes.json";
	
	/**
	 * Recomputed from the current map as the last step of every settings build and stored as a
	 * JSON string.
	 */
	public static final String ZEN_SIZES = "zen.sizes.json";

	/**
	 * ENABLED is matched case-insensitively by isQuickSearchSpaceOnly, and DISABLED by
	 * isDraftsDisabled, in addition to boolean parsing of the same value.
	 */
	public static final String ENABLED = "enabled";

	public static final String DISABLED = "disabled";

	public static final String USER_TYPE_CONFLUENCE_ADMIN = "Confluence Administrators";

	public static final String USER_TYPE_SPACE_ADMIN = "Space Administrators";

	public static final String USER_TYPE_KNOWN_USER = "Known Users";

	public static final String USER_TYPE_ANONYMOUS = "Anonymous Users";

	/**
	 * javascriptBundle stores the theme's own scripts under this derived key. The theme entry
	 * therefore shares the main bundle key's tweaker and hash and needs no separate lookup.
	 */
	public static String themeJavaScriptCacheKey(String cacheKey) {
		return cacheKey + "-themejs";
	}

	/**
	 * Lazily built choice lists shared by all callers. resetThemeChoices nulls all four in one
	 * statement.
	 */
	protected static List<String> sizeChoices;

	protected static List<String> themeChoices;

	protected static List<String> layoutChoices;

	protected static List<String> trimLevelChoices;

	static {
		// Registered once, when the class loads. Any change to the developer mode settings then
		// clears every cache through resetCaches.
		ExternalDevelopmentModeSettings.addListener(new BravelixDeveloperSettingsListener() {

			public void externalDevelopmentModeSettingsChanged() {
				BravelixThemeSettings.resetCaches();
			}
		});
	}

	public static boolean displayLabelsAndCommentsWithoutSections(String spaceKey) {
		return getSettings(spaceKey).getDisplayLabelsAndCommentsWithoutSections();
	}

	/**
	 * Reads a personal information property rather than space or theme settings.
	 */
	public static boolean doesUserWantFullWidth() {
		return Confluence.getPersonalInformationBooleanProperty(FULL_WIDTH_KEY);
	}

	/**
	 * A null space gives null. A blank stored value is also normalised to null, as in the other
	 * architect-space getters.
	 */
	public static String getBannerSpace(Space aSpace) {
		if (aSpace == null) {
			return null;
		}
		String key = BravelixBandanaManager.getEntry(aSpace, SPACE_BANNER_SPACE_KEY);
		return BravelixString.isSet(key) ? key : null;
	}

	/**
	 * Subtracts the padding from both sides. For example, width 1120 and padding 21 give 1078.
	 */
	public static int getCanvasAvailableWidth(int canvasWidth, int canvasPadding) {
		return canvasWidth - (2 * canvasPadding);
	}

	/**
	 * Resolves the file within the space's stored theme. The override theme is not consulted here.
	 */
	public static File getThemeFile(String spaceKey, String resourcePath) {
		return ThemePlugin.getThemeFile(getTheme(spaceKey), resourcePath);
	}

	/**
	 * Never returns null. When no plugin is registered under the name, a ThemeProperties is built
	 * from the name instead.
	 */
	public static ThemeProperties getThemeProperties(String themeName) {
		ThemePlugin themePlugin = ThemePlugin.getPlugin(themeName);
		return themePlugin != null ? themePlugin : new ThemeProperties(themeName);
	}

	public static List<String> getThemeNames() {
		return ThemeProperties.getAvailableThemes();
	}

	/**
	 * Computed on first use and reused until resetBrowserCacheTweaker clears it. Settings, CSS and
	 * JavaScript cache keys all begin with this value.
	 */
	public static String getBrowserCacheTweaker() {
		if (browserCacheTweaker == null) {
			browserCacheTweaker = ThemePress.safeId("cachesafe");
		}
		return browserCacheTweaker;
	}

	public static String getColumnSizesJSON(AbstractPage abstractPage) {
		return getSettings(abstractPage).getColumnSizesJSON();
	}

	/**
	 * For example, tweaker T and theme "blue" give "T/blue/" followed by the hash code of the
	 * joined file list.
	 */
	public static String getCssCacheKey(String cssList, String theme) {
		return getSettingsCacheKey(theme) + "/" + cssList.hashCode();
	}

	public static String getDarkColor(String spaceKey) {
		return getSettings(spaceKey).getDarkColor();
	}

	public static String getDarkGrayColor(String spaceKey) {
		return getSettings(spaceKey).getDarkGrayColor();
	}

	/**
	 * Created lazily by getSettings(). The put overloads store Strings or Booleans, but get casts
	 * to String, so keys holding Boolean values must be read with getBoolean.
	 */
	protected Map settings;

	/**
	 * The cache key includes the override theme name, or nothing when none is set, so each
	 * override theme gets its own global entry. This key does not include the browser cache
	 * tweaker.
	 */
	public static BravelixThemeSettings getDefaultSettings() {
		Confluence.waitForConfluenceSetupComplete();
		String themeName = ThemeProperties.getOverrideTheme();
		String cacheKey = "GLOBAL_SETTINGS_DEFAULT_KEY:::" + (BravelixString.isSet(themeName) ? themeName : "");
		BravelixThemeSettings settings = (BravelixThemeSettings) ThemeSettingsCache.get(cacheKey);
		if (settings != null) {
			return settings;
		}
		settings = new BravelixThemeSettings();

		// theme properties
		if (!BravelixString.isSet(themeName)) {
			themeName = ThemeProperties.getDefaultThemeName();
		}
		// Theme properties are added after the constructor defaults, so the theme can replace the
		// seeded menu widths and summary limit.
		ThemeProperties theme = getThemeProperties(themeName);
		if (theme != null) {
			settings.addAll(theme);
		}

		// site theme/space configuration
		addSettings(settings, BravelixSpace.get((String) null));

		// Computed after the site-level values have been added, so canvas and column sizes reflect
		// the theme's numbers.
		settings.put(ZEN_SIZES, settings.calculateZenSizesJSON().toString());

		// The cached object itself is returned to later callers, so changes made to it by a caller
		// are visible everywhere.
		ThemeSettingsCache.set(cacheKey, settings);
		return settings;
	}

	public static String getFontsComId(String spaceKey) {
		return getSettings(spaceKey).getFontsComId();
	}

	public static String getFooterSpace(Space aSpace) {
		if (aSpace == null) {
			return null;
		}
		String key = BravelixBandanaManager.getEntry(aSpace, SPACE_FOOTER_SPACE_KEY);
		return BravelixString.isSet(key) ? key : null;
	}

	public static BravelixThemeSettings getGlobalSettings() {
		return getSettings((Space) null);
	}

	public static String getHeaderSpace(Space aSpace) {
		if (aSpace == null) {
			return null;
		}
		String key = BravelixBandanaManager.getEntry(aSpace, SPACE_HEADER_SPACE_KEY);
		return BravelixString.isSet(key) ? key : null;
	}

	/**
	 * Produces "javascript/" + tweaker + "/" + hash code of the list. javascriptBundle puts the
	 * theme name into the list, so the theme still affects the key.
	 */
	public static String getJavascriptCacheKey(String javascriptList) {
		return "javascript/" + getBrowserCacheTweaker() + "/" + javascriptList.hashCode();
	}

	/**
	 * Builds the {left, right} pair used for column widths in ZEN_SIZES.
	 */
	public static JSONObject getLeftRightObject(float left, float right) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("left", left);
		json.put("right", right);
		return json;
	}

	public static String getLightColor(String spaceKey) {
		return getSettings(spaceKey).getLightColor();
	}

	public static String getLightGrayColor(String spaceKey) {
		return getSettings(spaceKey).getLightGrayColor();
	}

	/**
	 * Resolves the key to a space first. An unknown key gives a null space and so a null result.
	 */
	public static String getLogoFromTheme(String spaceKey) {
		return getLogoFromTheme(Confluence.getSpace(spaceKey));
	}

	/**
	 * Trims the stored filename, so a blank entry reads as null.
	 */
	public static String getLogoFromTheme(Space aSpace) {
		if (aSpace == null) {
			return null;
		}
		String key = BravelixBandanaManager.getEntry(aSpace, LOGO_FROM_THEME_KEY);
		return BravelixString.trimToNull(key);
	}

	/**
	 * Resolution order: a non-null space is required, then the space's own entry is used if set.
	 * With no entry and a global default of ".space.home", the space's own key is returned;
	 * otherwise the result is null.
	 */
	public static String getLogoTargetSpace(Space aSpace) {
		if (aSpace == null) {
			return null;
		}
		String key = BravelixBandanaManager.getEntry(aSpace, SPACE_LOGO_TARGET_KEY);
		if (!BravelixString.isSet(key) && ".space.home".equals(getSpaceDefaultLogoTarget())) {
			return aSpace.getKey();
		}
		return BravelixString.isSet(key) ? key : null;
	}

	public static String getLogoTargetSpace(String spaceKey) {
		return getLogoTargetSpace(Confluence.getSpace(spaceKey));
	}

	public static String getLayoutSpace(Space aSpace) {
		if (aSpace == null) {
			return null;
		}
		String key = BravelixBandanaManager.getEntry(aSpace, SPACE_LAYOUT_SPACE_KEY);
		return BravelixString.isSet(key) ? key : null;
	}

	/**
	 * Falls back to 5 when the setting is missing or does not parse as an integer.
	 */
	public static int getMaxBreadcrumbsBeforeCollapse(String spaceKey) {
		return getSettings(spaceKey).getMaxBreadcrumbsBeforeCollapse();
	}

	public static String getMediumColor(String spaceKey) {
		return getSettings(spaceKey).getMediumColor();
	}

	public static String getMediumGrayColor(String spaceKey) {
		return getSettings(spaceKey).getMediumGrayColor();
	}

	/**
	 * Given a page and an architect page title, get the architect page, falling
	 * back to the site master space when no providing space is set.
	 */
	public static Page getArchitectPage(AbstractPage abstractPage, String architectPageTitle) {
		String spaceKey = getArchitectSpaceKey(abstractPage, architectPageTitle);
		// When the title is not one of the known architect titles, or its space is not configured,
		// the page is looked up under the same title in the site master space, whose key may
		// itself be null.
		if (!BravelixString.isSet(spaceKey)) {
			spaceKey = getSiteMasterSpaceKey();
		}
		return Confluence.getPage(spaceKey, architectPageTitle);
	}

	/**
	 * Given a page and an architect page title, get the space that provides the
	 * architect page.
	 */
	public static String getArchitectSpaceKey(AbstractPage abstractPage, String architectPageTitle) {
		// Returns null before any Bandana read when the page is null or the title is blank.
		if (abstractPage == null || !BravelixString.isSet(architectPageTitle)) {
			return null;
		}
		// Titles are compared exactly and case-sensitively. Each title reads one per-space key
		// from the page's space.
		if (".bravelix.menu".equals(architectPageTitle)) {
			return getMenuSpace(abstractPage.getSpace());
		}
		else if (".bravelix.header".equals(architectPageTitle)) {
			return getHeaderSpace(abstractPage.getSpace());
		}
		else if (".bravelix.footer".equals(architectPageTitle)) {
			return getFooterSpace(abstractPage.getSpace());
		}
		else if (".bravelix.banner".equals(architectPageTitle)) {
			return getBannerSpace(abstractPage.getSpace());
		}
		else if (".bravelix.layout".equals(architectPageTitle)) {
			return getLayoutSpace(abstractPage.getSpace());
		}
		else if (".bravelix.blog.layout".equals(architectPageTitle)) {
			return getBlogLayoutSpace(abstractPage.getSpace());
		}
		else {
			return null;
		}
	}

	public static String getMenuSpace(Space aSpace) {
		if (aSpace == null) {
			return null;
		}
		String key = BravelixBandanaManager.getEntry(aSpace, SPACE_MENU_SPACE_KEY);
		return BravelixString.isSet(key) ? key : null;
	}

	public static String getPageColumnSizesJSON(String pageIdAsString) {
		return getSettings(pageIdAsString).getColumnSizesJSON();
	}

	/**
	 * For example, key "x" becomes PAGE_SETTINGS_KEY_ROOT + ":x".
	 */
	public static String getPageSettingsKey(String aKey) {
		return PAGE_SETTINGS_KEY_ROOT + ":" + aKey;
	}

	public static String getPrimaryColor(String spaceKey) {
		return getSettings(spaceKey).getPrimaryColor();
	}

	/**
	 * Unlike the architect-space getters, this returns the raw Bandana entry with no null check
	 * and no blank-to-null normalisation.
	 */
	public static String getPublisherGroups(AbstractPage abstractPage) {
		return getPublisherGroups(Confluence.getSpace(abstractPage));
	}

	public static String getPublisherGroups(Space aSpace) {
		return BravelixBandanaManager.getEntry(aSpace, PUBLISHER_GROUPS_KEY);
	}

	public static String getSecondaryColor(String spaceKey) {
		return getSettings(spaceKey).getSecondaryColor();
	}

	/**
	 * The cache key comes from the page's space, so one cached object serves every page in that
	 * space. Confluence.getCurrent(aPage) is applied before the key is built.
	 */
	public static BravelixThemeSettings getSettings(AbstractPage aPage) {
		Confluence.waitForConfluenceSetupComplete();
		aPage = Confluence.getCurrent(aPage);
		String cacheKey = getSettingsCacheKey(aPage);
		BravelixThemeSettings settings = (BravelixThemeSettings) ThemeSettingsCache.get(cacheKey);
		if (settings != null) {
			return settings;
		}
		try {
			Calendar start = ThemePress.startTimestamp("fetch settings for page " + aPage.getTitle());

			// start with space config from bandana
			settings = getSettings(Confluence.getSpace(aPage)).clone();

			settings.put(ZEN_SIZES, settings.calculateZenSizesJSON().toString());

			ThemePress.stopTimestamp("fetch settings for page " + aPage.getTitle(), start);
			ThemeSettingsCache.set(cacheKey, settings);
			return settings;
		}
		catch (NullPointerException ex) {
			BravelixLog.logError(">>>>>>>>>>>>>>>>>>>>>>>>>>>> WARNING: Theme settings requested for a null page", ex);
			return getDefaultSettings();
		}
	}

	/**
	 * A null page falls back to lookup by space key; otherwise the page's own space decides.
	 */
	public static BravelixThemeSettings getSettings(AbstractPage aPage, String spaceKey) {
		return aPage == null ? getSettings(spaceKey) : getSettings(aPage);
	}

	public static BravelixThemeSettings getSettings(long pageId) {
		return getSettings(Confluence.getPageOrBlogPost(pageId));
	}

	/**
	 * Uses the space's stored theme name, not the override theme.
	 */
	public static ThemeProperties getBravelixProperties(Space aSpace) {
		return getThemeProperties(getTheme(aSpace));
	}

	public static ThemeProperties getBravelixProperties(String spaceKey) {
		return getBravelixProperties(Confluence.getSpace(spaceKey));
	}

	/**
	 * Returns the space settings for the main space.
	 */
	public static BravelixThemeSettings getSettings(Space aSpace) {
		Confluence.waitForConfluenceSetupComplete();
		
		// global settings
		if (aSpace == null) {
			// A null space yields the global defaults, which are cached under their own key and
			// not under a space key.
			return getDefaultSettings();
		}

		// The key is built from the space's theme name, falling back to the default theme, behind
		// the cache tweaker prefix, followed by the space key, so each space has its own cached
		// object. The override theme is not part of this key.
		String cacheKey = getSettingsCacheKey(aSpace);
		BravelixThemeSettings settings = (BravelixThemeSettings) ThemeSettingsCache.get(cacheKey);
		if (settings != null) {
			return settings;
		}
		Calendar start = ThemePress.startTimestamp("fetch settings for space " + aSpace.getKey());
		// A new instance starts with the constructor's four seeded dimension defaults.
		settings = new BravelixThemeSettings();

		// key for the space where the menu for the main space can be found
		settings.put(SPACE_KEY_FOR_MENU_KEY, getStringProperty(aSpace, SPACE_KEY_FOR_MENU_KEY));

		// theme properties
		String themeName = ThemeProperties.getOverrideTheme();
		// The theme is taken from the override theme first, then from the space's own theme. A
		// name that is not installed is dropped, and only an installed name is recorded under
		// DEFAULT_THEME_KEY. For example, a space theme that is not installed leaves
		// DEFAULT_THEME_KEY unset and loads the default theme's properties.
		if (!BravelixString.isSet(themeName)) {
			themeName = BravelixSpace.get(aSpace).getThemeName();
		}
		if (!ThemeProperties.isInstalled(themeName)) {
			themeName = null;
		}
		if (BravelixString.isSet(themeName)) {
			settings.put(DEFAULT_THEME_KEY, themeName);
		}
		else {
			themeName = ThemeProperties.getDefaultThemeName();
		}
		ThemeProperties theme = getThemeProperties(themeName);
		if (theme != null) {
			// addAll runs after the menu-space key is put, so a theme property with that same key
			// would replace it.
			settings.addAll(theme);
		}

		// site theme/space configuration
		BravelixSpace bravelixSpace = BravelixSpace.get(aSpace);
		// The space's values are applied last, so for the seven keys that addSettings writes they
		// override the theme.
		addSettings(settings, bravelixSpace);

		// Computed only after the theme and space values are in place, so the sizes JSON reflects
		// them.
		settings.put(ZEN_SIZES, settings.calculateZenSizesJSON().toString());

		ThemePress.stopTimestamp("fetch settings for space " + aSpace.getKey(), start);
		ThemeSettingsCache.set(cacheKey, settings);
		return settings;
	}

	public static BravelixThemeSettings getSettings(String spaceKey) {
		return getSettings(Confluence.getSpace(spaceKey));
	}

	/**
	 * Page and space lookups share this key, because it depends only on the page's space.
	 */
	public static String getSettingsCacheKey(AbstractPage abstractPage) {
		return getSettingsCacheKey(Confluence.getSpace(abstractPage));
	}

	/**
	 * For example, a space whose theme is blank gets the default theme name. Space key "DOC" with
	 * default theme "d" then gives tweaker + "/d/DOC".
	 */
	public static String getSettingsCacheKey(Space aSpace) {
		String theme = BravelixSpace.get(aSpace).getThemeName();
		if (!BravelixString.isSet(theme)) {
			theme = ThemeProperties.getDefaultThemeName();
		}
		return getSettingsCacheKey(theme) + "/" + aSpace.getKey();
	}

	/**
	 * Every settings, CSS and space key built here starts with the tweaker, so a new tweaker value
	 * stops old entries from matching.
	 */
	public static String getSettingsCacheKey(String theme) {
		return getBrowserCacheTweaker() + "/" + theme;
	}

	public static boolean getShowSiteLandingPageBreadcrumb(String spaceKey) {
		return getSettings(spaceKey).getShowSiteLandingPageBreadcrumb();
	}

	/**
	 * Returns the space set as the site master space.
	 */
	public static Space getSiteMasterSpace() {
		return Confluence.getSpace(getSiteMasterSpaceKey());
	}

	/**
	 * Returns the key of the space set as the site master space.
	 */
	public static String getSiteMasterSpaceKey() {
		// Returns null when unset. getArchitectPage passes that null on to Confluence.getPage.
		return (String) Confluence.getBandanaManager().getValue(
				new ConfluenceBandanaContext(), SITE_MASTER_SPACE_KEY, false);
	}

	/**
	 * In developer mode the list is rebuilt on every call; otherwise it is built once and kept
	 * until resetThemeChoices clears it.
	 */
	public static List<String> getSizes() {
		if (sizeChoices == null || ExternalDevelopmentMode.isDeveloperMode()) {
			sizeChoices = new ArrayList<String>();
			sizeChoices.add(SMALL_SIZE);
			sizeChoices.add(MEDIUM_SIZE);
			sizeChoices.add(LARGE_SIZE);
		}
		return sizeChoices;
	}

	public static String getSpaceDefaultLogoTarget() {
		return (String) Confluence.getBandanaManager().getValue(new ConfluenceBandanaContext(), SPACE_DEFAULT_LOGO_TARGET, false);
	}

	/**
	 * Get the space whose menu should be shown on the current page.
	 */
	public static String getSpaceKeyForMenu(String spaceKey) {
		// Resolution order: the space's own menu-space setting, then the site home space, then the
		// given key itself. For example, with neither setting present, "DOC" returns "DOC".
		String menuSpaceKey = BravelixSpace.get(spaceKey).getSpaceKeyForMenu();
		if (BravelixString.isSet(menuSpaceKey)) {
			return menuSpaceKey;
		}
		menuSpaceKey = Confluence.getSiteHomeSpaceKey();
		return BravelixString.isSet(menuSpaceKey) ? menuSpaceKey : spaceKey;
	}

	/**
	 * Returns the raw Bandana entry with no blank-to-null normalisation.
	 */
	protected static String getStringProperty(Space aSpace, String aKey) {
		return BravelixBandanaManager.getEntry(aSpace, aKey);
	}

	public static String getTertiaryColor(String spaceKey) {
		return getSettings(spaceKey).getTertiaryColor();
	}

	/**
	 * Returns the stored name without falling back to the default theme, so it can be blank.
	 */
	public static String getTheme(Space aSpace) {
		return BravelixSpace.get(aSpace).getThemeName();
	}

	public static String getTheme(String spaceKey) {
		return getTheme(Confluence.getSpace(spaceKey));
	}

	public static String getTypeKitId(String spaceKey) {
		return getSettings(spaceKey).getTypeKitId();
	}

	public static String getWhiteColor(String spaceKey) {
		return getSettings(spaceKey).getWhiteColor();
	}

	/**
	 * Starts from Confluence's own Velocity context and adds the resource URLs, the context path,
	 * the space key and every settings entry. The "context" entry is added only for a non-null
	 * page and holds its type.
	 */
	protected static Context getZenVelocityContext(AbstractPage page, String spaceKey, BravelixThemeSettings settings) {
		Context velocityContext = ConfluenceVelocityManager.getConfluenceVelocityContext();
		velocityContext.put("zenDirectURL", ThemeResourceServlet.directURL());
		velocityContext.put("zenRenderURL", ThemeResourceServlet.renderURL());
		velocityContext.put("contextPath", Confluence.getContextPath());
		velocityContext.put("spaceKey", spaceKey);
		ContextUtils.putAll(velocityContext, settings.getContextWithSettings());
		if (page != null) {
			velocityContext.put("context", page.getType());
		}
		return velocityContext;
	}

	public static boolean hideCommentsForAnonymous(AbstractPage abstractPage) {
		return getSettings(abstractPage).getBoolean(HIDE_COMMENTS_FOR_ANONYMOUS);
	}

	public static boolean hideLabelsForAnonymous(AbstractPage abstractPage) {
		return getSettings(abstractPage).getBoolean(HIDE_LABELS_FOR_ANONYMOUS);
	}

	/**
	 * Returns the raw list. showToolbarElement splits it on commas to test single element ids.
	 */
	public static String hideToolbarElements(String spaceKey) {
		return getSettings(spaceKey).get(TOOLBAR_HIDE_ELEMENTS);
	}

	public static String hideToolbarElementsForAnonymousUsers(String spaceKey) {
		return getSettings(spaceKey).get(TOOLBAR_HIDE_ELEMENTS_FOR_ANONYMOUS);
	}

	/**
	 * A global entry, read with a null space.
	 */
	public static String hideToolbarGroupNames() {
		return BravelixBandanaManager.getEntry(null, HIDE_TOOLBAR_GROUPS);
	}

	/**
	 * Only names that resolve to an existing group are kept, so a deleted group in the stored list
	 * is dropped silently.
	 */
	public static List<String> hideToolbarGroups() {
		List<String> groups = new ArrayList<String>();
		for (String groupName : BravelixString.splitCommaOrSpaceSeparated(hideToolbarGroupNames())) {
			if (Confluence.getGroup(groupName) != null) {
				groups.add(groupName);
			}
		}
		return groups;
	}

	public static boolean hideToolbarFromUser() {
		return hideToolbarFromUser(Confluence.getUser());
	}

	/**
	 * The membership test runs against the filtered list from hideToolbarGroups, not the raw
	 * stored names.
	 */
	public static boolean hideToolbarFromUser(User aUser) {
		return Confluence.isGroupMember(aUser, hideToolbarGroups());
	}

	/**
	 * Returns true if page numbers are configured for the main space.
	 */
	public static boolean isPageNumbersEnabled(AbstractPage abstractPage) {
		// Returns false without reading Bandana when Confluence.isPage rejects the content.
		return Confluence.isPage(abstractPage) && isPageNumbersEnabled(Confluence.getSpace(abstractPage));
	}

	/**
	 * Returns true if page numbers are configured for the given space.
	 */
	public static boolean isPageNumbersEnabled(Space aSpace) {
		return BravelixBandanaManager.getBooleanEntry(aSpace, SPACE_PAGE_NUMBERS_ENABLED_KEY);
	}

	/**
	 * Returns true if drafts are disabled globally. Returns false if drafts are
	 * enabled.
	 */
	public static boolean isDraftsDisabled() {
		// A global entry that defaults to false when unset.
		return BravelixBandanaManager.getBooleanEntry(null, DRAFTS_DISABLED_KEY, false);
	}

	/**
	 * Returns true if drafts are disabled for the space given a page in that
	 * space. Returns false if drafts are enabled.
	 */
	public static boolean isDraftsDisabled(AbstractPage abstractPage) {
		return isDraftsDisabled(Confluence.getSpace(abstractPage));
	}

	/**
	 * Returns true if drafts are disabled for the space with the given space
	 * key. Returns false if drafts are enabled.
	 */
	public static boolean isDraftsDisabled(String spaceKey) {
		return isDraftsDisabled(Confluence.getSpace(spaceKey));
	}

	/**
	 * Returns true if drafts are disabled for the space. Returns false if
	 * drafts are enabled.
	 */
	public static boolean isDraftsDisabled(Space aSpace) {
		// For example, a blank space entry defers to the global setting. "disabled" in any letter
		// case returns true through the second test, and any other value is decided by
		// BravelixBoolean.
		String setting = getDraftsDisabled(aSpace);

		// if no space-level override, then use global property
		if (!BravelixString.isSet(setting)) {
			return isDraftsDisabled();
		}
		// space-level override is set, test it as a boolean or as a string to indicate "enabled" or "disabled"
		return BravelixBoolean.booleanValue(setting) || DISABLED.equalsIgnoreCase(setting);
	}

	/**
	 * Returns true if draft sharing is enabled for the space of the given page.
	 */
	public static boolean isDraftSharingEnabled(AbstractPage abstractPage) {
		return isDraftSharingEnabled(Confluence.getSpace(abstractPage));
	}

	/**
	 * Returns true if draft sharing is enabled for the space with the given key.
	 */
	public static boolean isDraftSharingEnabled(String spaceKey) {
		return isDraftSharingEnabled(Confluence.getSpace(spaceKey));
	}

	/**
	 * Returns true if draft sharing is enabled for the space.
	 */
	public static boolean isDraftSharingEnabled(Space aSpace) {
		return BravelixBandanaManager.getBooleanEntry(aSpace, SPACE_DRAFT_SHARING_ENABLED_KEY);
	}

	public static boolean isPerformanceOptimized() {
		// Both global flags default to false when nothing is stored.
		return BravelixBandanaManager.getBooleanEntry(null, PERFORMANCE_OPTIMIZATION_ENABLED_KEY, false);
	}

	public static boolean isQuickSearchSpaceOnly() {
		return BravelixBandanaManager.getBooleanEntry(null, QUICK_SEARCH_SPACE_ONLY_ENABLED_KEY, false);
	}

	public static boolean isQuickSearchSpaceOnly(String spaceKey) {
		return isQuickSearchSpaceOnly(Confluence.getSpace(spaceKey));
	}

	public static boolean isQuickSearchSpaceOnly(Space aSpace) {
		// For example, a blank space entry defers to the global flag, and "Enabled" returns true
		// through the case-insensitive ENABLED test. A null space reads as unset, because
		// getQuickSearchSpaceOnly checks for null.
		String setting = getQuickSearchSpaceOnly(aSpace);

		// if no space-level override, then use global property
		if (!BravelixString.isSet(setting)) {
			return isQuickSearchSpaceOnly();
		}

		// space-level override is set, test it as a boolean or as a string to indicate "enabled" or "disabled"
		return BravelixBoolean.booleanValue(setting) || ENABLED.equalsIgnoreCase(setting);
	}

	/**
	 * Requires ThemePress.isBravelix for the space, a non-blank name, and a case-insensitive match
	 * with the space's stored theme.
	 */
	public static boolean isUsingTheme(String spaceKey, String themeName) {
		return ThemePress.isBravelix(spaceKey) && BravelixString.isSet(themeName)
				&& themeName.equalsIgnoreCase(BravelixSpace.get(spaceKey).getThemeName());
	}

	/**
	 * For example, a space with no menu setting resolves to the site home space and returns true.
	 * When no site home space is set, it resolves to itself, and the comparison with the null site
	 * home key returns false.
	 */
	public static boolean isUsingSiteMenu(String spaceKey) {
		String menuSpace = getSpaceKeyForMenu(spaceKey);
		return BravelixString.isSet(menuSpace) && menuSpace.equalsIgnoreCase(Confluence.getSiteHomeSpaceKey());
	}

	public static String javascriptBundle(String javascriptList, String pageIdAsString, String spaceKey) {

		// generate JavaScript cache key based on the regular, zen plugin and theme file lists
		String javascriptFromPlugins = javascriptFilesForZenPlugins();
		String javascriptFromTheme = javascriptFiles(pageIdAsString, spaceKey);
		// The key covers the core and plugin lists and the space's theme with its list, so each
		// brand's scripts are kept under their own key.
		String fileList = javascriptList + " " + javascriptFromPlugins + " " + getTheme(spaceKey) + " " + javascriptFromTheme;
		String cacheKey = getJavascriptCacheKey(fileList);

		// look for cached version
		String bundle = ThemeCssCache.get(cacheKey);
		if (bundle != null) {
			// On a hit, the theme script entry stored under themeJavaScriptCacheKey was built
			// along with it for the same theme.
			return cacheKey;
		}

		// Core and plugin scripts share one buffer under cacheKey. Theme scripts get a second
		// entry under themeJavaScriptCacheKey(cacheKey), and only the main key is returned.
		StringBuilder buffer = new StringBuilder(500000);
		readJavascriptFiles(buffer, javascriptList, spaceKey, ZEN_FILE_SOURCE);
		readJavascriptFiles(buffer, javascriptFromPlugins, spaceKey, ZEN_PLUGIN_FILE_SOURCE);
		ThemeCssCache.set(cacheKey, buffer.toString());

		// store the theme javascript separately
		buffer = new StringBuilder(50000);
		readJavascriptFiles(buffer, javascriptFromTheme, spaceKey, ZEN_THEME_FILE_SOURCE);
		ThemeCssCache.set(themeJavaScriptCacheKey(cacheKey), buffer.toString());

		return cacheKey;
	}

	/**
	 * The lookup uses the page when one is given, otherwise the space. A missing list becomes an
	 * empty string, so the cache key and file reading see "".
	 */
	public static String javascriptFiles(AbstractPage page, String spaceKey) {
		return TextUtils.noNull(getSettings(page, spaceKey).getJavascriptFiles());
	}

	public static String javascriptFiles(String pageIdAsString, String spaceKey) {
		return javascriptFiles(Confluence.getPageOrBlogPost(pageIdAsString), spaceKey);
	}

	/**
	 * Each file in a module's list becomes location + "/" + file, and modules with a blank list
	 * are skipped. readJavascriptFiles later splits at the first slash to recover the location.
	 */
	public static String javascriptFilesForZenPlugins() {
		BravelixList fullNames = new BravelixList();
		for (BravelixThemeModuleDescriptor zenModule : ThemePress.getZenPluginModules()) {
			String scriptList = zenModule.getScriptsFileList();
			if (!BravelixString.isSet(scriptList)) {
				continue;
			}
			for (String file : BravelixString.split(scriptList)) {
				fullNames.add(zenModule.getZenResourceLocation() + "/" + file);
			}
		}
		return fullNames.join();
	}

	/**
	 * Reads the value from the theme settings, not from a space Bandana entry. A blank value
	 * becomes null.
	 */
	public static String landingSpaceKey(String spaceKey) {
		String themeLanding = getSettings(spaceKey).get(LANDING_SPACE_KEY);
		return BravelixString.isSet(themeLanding) ? themeLanding : null;
	}

	public static List preloadImages(String spaceKey) {
		return getSettings(spaceKey).getPreloadImages();
	}

	/**
	 * A missing file raises FileNotFoundException carrying the absolute path. An existing file is
	 * read whole.
	 */
	public static String readThemeFile(String spaceKey, String directory, String filename) throws Exception {
		File themeFile = getThemeFile(spaceKey, directory + BravelixFile.separator() + filename);
		if (!themeFile.exists()) {
			throw new FileNotFoundException("Theme file not found: " + themeFile.getAbsolutePath());
		}
		return BravelixFile.readFile(themeFile);
	}

	/**
	 * For example, "mod/base" gives location "mod/", name "base" and resource path
	 * "mod/css/base.css", while "base" gives "css/base.css". On any read failure the file is
	 * skipped, and a warning is logged only while caches are enabled.
	 */
	protected static void readCssFile(StringBuilder buffer, String spaceKey, Context velocityContext, String source, String cssFilename) {
		String extraResourceLocation = "";
		int split = cssFilename.indexOf("/");
		if (split != -1) {
			extraResourceLocation = cssFilename.substring(0, split + 1);
			cssFilename = cssFilename.substring(split + 1);
		}
		String resourcePath = extraResourceLocation + "css/" + cssFilename + ".css";
		String filePath = ThemeResourceServlet.getServerFileLocation(resourcePath);
		String contents = null;
		try {
			// Core files come from the disk path in developer mode, where a missing file is an
			// error. Otherwise they come from the class loader at the same path.
			if (ZEN_FILE_SOURCE.equals(source)) {
				if (ExternalDevelopmentMode.isDeveloperMode() && !(new File(filePath).exists())) {
					throw new Exception("File not found: " + filePath);
				}
				contents = ExternalDevelopmentMode.isDeveloperMode() ? BravelixFile.readFile(filePath) : BravelixFile.readInputStream(ClassLoaderUtils
						.getResourceAsStream(filePath, BravelixThemeSettings.class));
			}
			else if (ZEN_PLUGIN_FILE_SOURCE.equals(source)) {
				// Plugin files are read from disk in developer mode, or otherwise through the
				// plugin accessor's dynamic resource lookup using the relative resource path.
				contents = ExternalDevelopmentMode.isDeveloperMode() ? BravelixFile.readFile(filePath) : BravelixFile.readInputStream(Confluence.getPluginAccessor()
						.getDynamicResourceAsStream(resourcePath));
			}
			else if (ZEN_THEME_FILE_SOURCE.equals(source)) {
				// Theme files come from the space's stored theme directory, whatever the developer
				// mode.
				File themeFile = getThemeFile(spaceKey, resourcePath);
				if (!themeFile.exists()) {
					throw new Exception("File not found: " + themeFile.getAbsolutePath());
				}
				contents = BravelixFile.readFile(themeFile);
			}
		}
		catch (Exception ex) {
			if (ExternalDevelopmentModeSettings.cachesEnabled()) {
				BravelixLog.logWarning("Failed to read CSS file in " + source + ": " + filePath);
			}
			return;

		}
		// Each file is preceded by a banner naming it. Its contents are rendered as a Velocity
		// template with the shared context, so settings values can appear in the CSS.
		buffer.append("\n\n/********************\n " + cssFilename + ".css \n********************/\n\n");
		buffer.append(VelocityUtils.getRenderedContent(contents, velocityContext));
		buffer.append("\n\n");
	}

	/**
	 * The Velocity extras are read on every call. cssBundle makes three calls, so they appear
	 * before each of its three lists.
	 */
	protected static void readCssFiles(StringBuilder buffer, String cssList, String spaceKey, Context velocityContext, String source) {
		// velocity css first, always from Zen Foundation
		for (String filename : BravelixString.split(VELOCITY_EXTRAS_FOR_CSS)) {
			readCssFile(buffer, spaceKey, velocityContext, ZEN_FILE_SOURCE, filename);
		}
		// regular stuff second
		for (String filename : BravelixString.split(cssList)) {
			readCssFile(buffer, spaceKey, velocityContext, source, filename);
		}
	}

	/**
	 * Uses the same path splitting as readCssFile, with "scripts/" and ".js". Every failure is
	 * logged as an error and the file is skipped, and contents are appended as-is without Velocity
	 * rendering.
	 */
	protected static void readJavascriptFiles(StringBuilder buffer, String javascriptList, String spaceKey, String source) {
		for (String filename : BravelixString.split(javascriptList)) {
			String extraResourceLocation = "";
			int split = filename.indexOf("/");
			if (split != -1) {
				extraResourceLocation = filename.substring(0, split + 1);
				filename = filename.substring(split + 1);
			}
			String resourcePath = extraResourceLocation + "scripts/" + filename + ".js";
			String filePath = ThemeResourceServlet.getServerFileLocation(resourcePath);
			String contents = null;
			try {
				if (ZEN_FILE_SOURCE.equals(source)) {
					if (ExternalDevelopmentMode.isDeveloperMode()) {
						if (!(new File(filePath).exists())) {
							throw new Exception("File not found: " + filePath);
						}
						contents = BravelixFile.readFile(filePath);
					}
					else {
						InputStream inputStream = ClassLoaderUtils.getResourceAsStream(filePath, BravelixThemeSettings.class);
						contents = BravelixFile.readInputStream(inputStream);
					}
				}
				else if (ZEN_PLUGIN_FILE_SOURCE.equals(source)) {
					contents = ExternalDevelopmentMode.isDeveloperMode() ? BravelixFile.readFile(filePath) : BravelixFile.readInputStream(Confluence.getPluginAccessor()
							.getDynamicResourceAsStream(resourcePath));
				}
				else if (ZEN_THEME_FILE_SOURCE.equals(source)) {
					File themeFile = getThemeFile(spaceKey, resourcePath);
					if (!themeFile.exists()) {
						throw new Exception("File not found: " + themeFile.getAbsolutePath());
					}
					contents = BravelixFile.readFile(themeFile);
				}
			}
			catch (Exception ex) {
				BravelixLog.logError("Failed to read JavaScript file in " + source + ": " + filePath);
				continue;
			}
			buffer.append("\n\n/********************\n " + filename + ".js \n********************/\n\n");
			buffer.append(contents);
		}
	}

	/**
	 * Extends the standard theme context with the theme's pre-substitution properties as JSON and
	 * the built-in theme list, then renders the named template file.
	 */
	public static String renderWithThemeSettings(String filePathName, AbstractPage page, String spaceKey) throws IOException {
		BravelixThemeSettings settings = getSettings(page, spaceKey);
		Context velocityContext = getZenVelocityContext(page, spaceKey, settings);
		velocityContext.put("themePropertiesJSON", settings.toJSONBeforeSubstitution(spaceKey).toString());
		velocityContext.put("builtInThemes", ThemePlugin.BUILT_IN_THEMES);
		return ThemePress.renderWithVelocityContext(filePathName, velocityContext);
	}

	public static boolean requireLabel(String spaceKey) {
		return getSettings(spaceKey).getBoolean(REQUIRE_LABEL_KEY);
	}

	protected static void resetBrowserCacheTweaker() {
		browserCacheTweaker = null;
	}

	/**
	 * Null means the next getBrowserCacheTweaker call computes a fresh value.
	 */
	protected static String browserCacheTweaker;

	/**
	 * This is the single point that invalidates everything. The static developer-settings listener
	 * and setTheme both call it, and stale theme plugins, settings or bundles would otherwise keep
	 * being served.
	 */
	public static void resetCaches() {
		ThemePlugin.resetThemes();
		resetThemeChoices();
		resetBrowserCacheTweaker();
		ThemeSettingsCache.resetSettingsCache();
		ThemeCssCache.resetCssCache();
		SpriteMaker.resetCache();
		ThemeProperties.resetThemeOverridesCache();
		PageSectionCache.resetCache();
	}

	protected static void resetThemeChoices() {
		layoutChoices = themeChoices = trimLevelChoices = sizeChoices = null;
	}

	/**
	 * A null space is ignored, and the value is saved as given, blank included. getBannerSpace
	 * turns a blank entry back into null. The per-space setters below follow the same pattern.
	 */
	public static void setBannerSpace(Space aSpace, String spaceKey) {
		if (aSpace == null) {
			return;
		}
		BravelixBandanaManager.saveEntry(aSpace, SPACE_BANNER_SPACE_KEY, spaceKey);
	}

	public static void setBlogLayoutSpace(Space aSpace, String spaceKey) {
		if (aSpace == null) {
			return;
		}
		BravelixBandanaManager.saveEntry(aSpace, SPACE_BLOG_LAYOUT_SPACE_KEY, spaceKey);
	}

	/**
	 * Clears all caches after saving, because the space's theme name is part of its settings cache
	 * key and chooses its properties.
	 */
	public static void setTheme(String spaceKey, String themeName) {
		BravelixSpace.get(spaceKey).setThemeName(themeName);
		resetCaches();
	}

	public static void setCurrentSizeChoice(String aSize) {
		Confluence.setPersonalInformationTextProperty(SIZE_KEY, aSize);
	}

	/**
	 * Writes the global entry with a null space. isDraftsDisabled(Space) uses it only when the
	 * space has no entry of its own.
	 */
	public static void setDraftsDisabled(String isDisabled) {
		BravelixBandanaManager.saveEntry(null, DRAFTS_DISABLED_KEY, isDisabled);
	}

	public static void setDraftSharingEnabled(Space aSpace, String isEnabled) {
		if (aSpace == null) {
			return;
		}

		BravelixBandanaManager.saveEntry(aSpace, SPACE_DRAFT_SHARING_ENABLED_KEY, isEnabled);
	}

	public static void setDraftSharingUsername(Space aSpace, String username) {
		if (aSpace == null) {
			return;
		}
		BravelixBandanaManager.saveEntry(aSpace, SPACE_DRAFT_SHARING_USERNAME_KEY, username);
	}

	public static void setDraftsDisabled(Space aSpace, String isDisabled) {
		if (aSpace == null) {
			return;
		}
		BravelixBandanaManager.saveEntry(aSpace, DRAFTS_DISABLED_KEY, isDisabled);
	}

	public static void setFooterSpace(Space aSpace, String spaceKey) {
		if (aSpace == null) {
			return;
		}
		BravelixBandanaManager.saveEntry(aSpace, SPACE_FOOTER_SPACE_KEY, spaceKey);
	}

	public static void setHeaderSpace(Space aSpace, String spaceKey) {
		if (aSpace == null) {
			return;
		}
		BravelixBandanaManager.saveEntry(aSpace, SPACE_HEADER_SPACE_KEY, spaceKey);
	}

	public static void setHideToolbarGroupNames(String groups) {
		BravelixBandanaManager.saveEntry(null, BravelixThemeSettings.HIDE_TOOLBAR_GROUPS, groups);
	}

	public static void setLogoFromTheme(Space aSpace, String filename) {
		if (aSpace == null) {
			return;
		}
		BravelixBandanaManager.saveEntry(aSpace, LOGO_FROM_THEME_KEY, filename);
	}

	public static void setLogoTargetSpace(Space aSpace, String targetSpaceKey) {
		if (aSpace == null) {
			return;
		}
		BravelixBandanaManager.saveEntry(aSpace, SPACE_LOGO_TARGET_KEY, targetSpaceKey);
	}

	public static void setLayoutSpace(Space aSpace, String spaceKey) {
		if (aSpace == null) {
			return;
		}
		BravelixBandanaManager.saveEntry(aSpace, SPACE_LAYOUT_SPACE_KEY, spaceKey);
	}

	public static void setMenuSpace(Space aSpace, String spaceKey) {
		if (aSpace == null) {
			return;
		}
		BravelixBandanaManager.saveEntry(aSpace, SPACE_MENU_SPACE_KEY, spaceKey);
	}

	public static void setPageNumbersEnabled(Space aSpace, String isEnabled) {
		if (aSpace == null) {
			return;
		}
		BravelixBandanaManager.saveEntry(aSpace, SPACE_PAGE_NUMBERS_ENABLED_KEY, isEnabled);
	}

	public static void setPerformanceOptimized(String isEnabled) {
		BravelixBandanaManager.saveEntry(null, PERFORMANCE_OPTIMIZATION_ENABLED_KEY, isEnabled);
	}

	public static void setPublisherGroups(Space aSpace, String groupNames) {
		if (aSpace == null) {
			return;
		}
		BravelixBandanaManager.saveEntry(aSpace, PUBLISHER_GROUPS_KEY, groupNames);
	}

	public static void setQuickSearchSpaceOnly(String isEnabled) {
		BravelixBandanaManager.saveEntry(null, QUICK_SEARCH_SPACE_ONLY_ENABLED_KEY, isEnabled);
	}

	public static void setQuickSearchSpaceOnly(Space aSpace, String isEnabled) {
		if (aSpace == null) {
			return;
		}
		BravelixBandanaManager.saveEntry(aSpace, QUICK_SEARCH_SPACE_ONLY_ENABLED_KEY, isEnabled);
	}

	/**
	 * A blank key removes the entry rather than storing an empty value.
	 */
	public static void setSiteMasterSpaceKey(String spaceKey) {
		if (!BravelixString.isSet(spaceKey)) {
			BravelixBandanaManager.deleteEntry(null, SITE_MASTER_SPACE_KEY);
			return;
		}
		BravelixBandanaManager.saveEntry(null, SITE_MASTER_SPACE_KEY, spaceKey);
	}

	public static void setSpaceDefaultLogoTarget(String defaultSetting) {
		BravelixBandanaManager.saveEntry(null, SPACE_DEFAULT_LOGO_TARGET, defaultSetting);
	}

	public static void setUserWantsFullWidth(boolean fullWidth) {
		Confluence.setPersonalInformationBooleanProperty(FULL_WIDTH_KEY, fullWidth);
	}

	/**
	 * Anonymous users never get the menu, whatever the theme settings say.
	 */
	public static boolean showBookmarksMenu(String spaceKey) {
		return !Confluence.isAnonymousUser() && !getSettings(spaceKey).getBoolean(SUPPRESS_BOOKMARKS_KEY);
	}

	public static boolean showDashboardToAllUsers(String spaceKey) {
		return getSettings(spaceKey).getBoolean(SHOW_DASHBOARD_TO_ALL_USERS, false);
	}

	public static boolean showSpaceSidebarByDefault(String spaceKey) {
		return getSettings(spaceKey).getBoolean(SHOW_SPACE_SIDEBAR_DEFAULT, true);
	}

	public static boolean showToolbarByDefault(String spaceKey) {
		return getSettings(spaceKey).getBoolean(TOOLBAR_SHOW_DEFAULT, true);
	}

	/**
	 * For example, hidden list "a,b" with element "b" returns false, and a blank list shows every
	 * element.
	 */
	public static boolean showToolbarElement(String spaceKey, String elementId) {
		String hideElements = hideToolbarElements(spaceKey);
		return !BravelixString.isSet(hideElements) || !BravelixString.split(hideElements, ",").contains(elementId);
	}

	public static boolean showToolbarToAnonymousUsers(String spaceKey) {
		return getSettings(spaceKey).getBoolean(TOOLBAR_ENABLE_FOR_ANONYMOUS_USERS, true);
	}

	/**
	 * Reads the global default settings, so space themes do not affect this.
	 */
	public static boolean showToolbarUserName() {
		return getDefaultSettings().getBoolean(SHOW_USER_NAME_ON_TOOLBAR, false);
	}

	public static boolean showWelcomeMessage() {
		return getDefaultSettings().getBoolean(SHOW_WELCOME_MESSAGE, false);
	}

	public static boolean suppressBlogListNavigator(AbstractPage abstractPage) {
		return getSettings(abstractPage).getBoolean(SUPPRESS_BLOG_LIST_NAVIGATOR);
	}

	public static boolean useClassicMetadataFormat(String spaceKey) {
		return getSettings(spaceKey).getBoolean(USE_CLASSIC_METADATA_FORMAT, false);
	}

	/**
	 * Runs after the theme properties are added, so these seven space values replace any theme
	 * values under the same keys.
	 */
	protected static void addSettings(BravelixThemeSettings themeSettings, BravelixSpace bravelixSpace) {
		themeSettings.put(SHOW_PAGE_NUMBERS_KEY, bravelixSpace.getShowPageNumbers());
		themeSettings.put(END_PAGE_NUMBER_WITH_DELIMITER_KEY, bravelixSpace.getEndPageNumbersWithDelimiter());
		themeSettings.put(PAGE_NUMBER_DELIMITER_KEY, bravelixSpace.getPageNumberDelimiter());
		themeSettings.put(PAGE_NUMBER_SEPARATOR_KEY, bravelixSpace.getPageNumberSeparator());
		themeSettings.put(SHOW_PAGE_META_DATA_KEY, bravelixSpace.getShowPageMetaData());
		themeSettings.put(SHOW_LABELS_KEY, bravelixSpace.getShowLabels());
		themeSettings.put(SHOW_COMMENTS_KEY, bravelixSpace.getShowComments());
	}

	public static boolean alwaysShowEditButtons(String spaceKey) {
		return getSettings(spaceKey).getBoolean(ALWAYS_SHOW_EDIT_BUTTONS, false);
	}

	/**
	 * Returns the limit used for blog post summaries of the given page.
	 */
	public static int blogPostSummaryLimit(AbstractPage aPage) {
		return getSettings(aPage).getBlogPostSummaryLimit();
	}

	/**
	 * Returns the limit used for blog post summaries of the given space.
	 */
	public static int blogPostSummaryLimit(String spaceKey) {
		return getSettings(spaceKey).getBlogPostSummaryLimit();
	}

	/**
	 * A missing space key is taken from the page. The theme for the cache key is chosen as
	 * override theme, then space theme, then default theme. The key is built from the theme and
	 * the three file lists.
	 */
	public static String cssBundle(String mediaType, String cssList, String pageIdAsString, String spaceKey) {
		AbstractPage page = Confluence.getPageOrBlogPost(pageIdAsString);
		if (page != null && !BravelixString.isSet(spaceKey)) {
			spaceKey = Confluence.getSpaceKey(page);
		}

		// get theme to use for css cache key
		String theme = ThemeProperties.getOverrideTheme();
		if (!BravelixString.isSet(theme)) {
			theme = BravelixSpace.get(spaceKey).getThemeName();
		}
		if (!BravelixString.isSet(theme)) {
			theme = ThemeProperties.getDefaultThemeName();
		}
		BravelixThemeSettings settings = getSettings(page, spaceKey);

		// look for cached version
		String cssFilesForZenPlugins = cssFilesForZenPlugins(mediaType);
		// Any media type other than "print" uses the all-media list.
		String cssFilesForTheme = "print".equalsIgnoreCase(mediaType) ? cssFilesForPrintMedia(pageIdAsString, spaceKey) : cssFilesForAllMedia(pageIdAsString, spaceKey);
		String cacheKey = getCssCacheKey(cssList + " " + cssFilesForZenPlugins + " " + cssFilesForTheme, theme);
		String bundle = ThemeCssCache.get(cacheKey);
		if (bundle != null) {
			return cacheKey;
		}

		// buffer where we will be appending the CSS
		StringBuilder buffer = new StringBuilder(500000);

		// normal velocity context
		Context velocityContext = getZenVelocityContext(page, spaceKey, settings);

		// read each list from its own source
		readCssFiles(buffer, cssList, spaceKey, velocityContext, ZEN_FILE_SOURCE);
		readCssFiles(buffer, cssFilesForZenPlugins, spaceKey, velocityContext, ZEN_PLUGIN_FILE_SOURCE);
		// Theme files are appended last. The bundle is then stored together with cssList, so
		// rebundleCSS can later recover the core list from the bundle name.
		readCssFiles(buffer, cssFilesForTheme, spaceKey, velocityContext, ZEN_THEME_FILE_SOURCE);

		// store in cache
		ThemeCssCache.set(cacheKey, cssList, buffer.toString());
		return cacheKey;
	}

	public static String cssFilesForAllMedia(AbstractPage page, String spaceKey) {
		return TextUtils.noNull(getSettings(page, spaceKey).getCssFilesForAllMedia());
	}

	public static String cssFilesForAllMedia(String pageIdAsString, String spaceKey) {
		return cssFilesForAllMedia(Confluence.getPageOrBlogPost(pageIdAsString), spaceKey);
	}

	public static String cssFilesForPrintMedia(AbstractPage page, String spaceKey) {
		return TextUtils.noNull(getSettings(page, spaceKey).getCssFilesForPrintMedia());
	}

	public static String cssFilesForPrintMedia(String pageIdAsString, String spaceKey) {
		return cssFilesForPrintMedia(Confluence.getPageOrBlogPost(pageIdAsString), spaceKey);
	}

	/**
	 * Only "all" and "print" select a module list. Any other media type leaves every module's list
	 * null, so the result joins nothing.
	 */
	public static String cssFilesForZenPlugins(String mediaType) {
		BravelixList fullNames = new BravelixList();
		for (BravelixThemeModuleDescriptor zenModule : ThemePress.getZenPluginModules()) {
			String cssList = null;
			if ("all".equalsIgnoreCase(mediaType)) {
				cssList = zenModule.getCssAllMediaFileList();
			}
			else if ("print".equalsIgnoreCase(mediaType)) {
				cssList = zenModule.getCssPrintMediaFileList();
			}
			if (!BravelixString.isSet(cssList)) {
				continue;
			}
			for (String file : BravelixString.split(cssList)) {
				fullNames.add(zenModule.getZenResourceLocation() + "/" + file);
			}
		}
		return fullNames.join();
	}

	public static String cssFilesIgnore(AbstractPage page, String spaceKey) {
		return TextUtils.noNull(getSettings(page, spaceKey).getCSSFilesIgnore());
	}

	public static String cssFilesIgnore(String pageIdAsString, String spaceKey) {
		return cssFilesIgnore(Confluence.getPageOrBlogPost(pageIdAsString), spaceKey);
	}

	public static boolean enablePreloadImages(String spaceKey) {
		return getSettings(spaceKey).enablePreloadImages();
	}

	public String getBackgroundColor() {
		return get(BACKGROUND_COLOR);
	}

	public static String getBlogLayoutSpace(Space aSpace) {
		if (aSpace == null) {
			return null;
		}
		String key = BravelixBandanaManager.getEntry(aSpace, SPACE_BLOG_LAYOUT_SPACE_KEY);
		return BravelixString.isSet(key) ? key : null;
	}

	public static String javascriptFilesIgnore(AbstractPage page, String spaceKey) {
		return TextUtils.noNull(getSettings(page, spaceKey).getJavascriptFilesIgnore());
	}

	public static String javascriptFilesIgnore(String pageIdAsString, String spaceKey) {
		return javascriptFilesIgnore(Confluence.getPageOrBlogPost(pageIdAsString), spaceKey);
	}

	/**
	 * Rebuilds with media "all" from the stored core list. The plugin and theme lists are
	 * recomputed from the current settings rather than taken from the old bundle.
	 */
	public static String rebundleCSS(String bundleName, String pageIdAsString, String spaceKey) {
		String cssList = ThemeCssCache.getFileList(bundleName);
		if (!BravelixString.isSet(cssList)) {
			// no bundle by that name, so return the name unchanged
			return bundleName;
		}
		ThemeCssCache.resetBundle(bundleName);
		return cssBundle("all", cssList, pageIdAsString, spaceKey);
	}

	/**
	 * Seeds four dimension defaults. Theme properties added later through addAll can replace them.
	 */
	protected BravelixThemeSettings() {
		// general dimensions
		put("zenToolbarMenuWidth", "146px");
		put("zenTabDropDownMenuWidth", "150px");
		put("zenSlideOffMenuIndent", "186px");
		put("zenBlogPostSummaryLimit", "150");
	}

	/**
	 * Copies every entry of the theme's map. Keys already present are replaced, and other keys are
	 * kept.
	 */
	public void addAll(AbstractThemeProperties themeProperties) {
		getSettings().putAll(themeProperties.getSettings());
	}

	public boolean themeOverridesGlobalLogo() {
		return getBoolean(THEME_OVERRIDES_GLOBAL_LOGO_KEY);
	}

	/**
	 * Produces {canvas, borderWidth, sectionPadding, sectionMargin, column}. If a JSONException
	 * occurs, the error is logged and the object built so far is returned.
	 */
	public JSONObject calculateZenSizesJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("canvas", getCanvasSizeObject());
			json.put("borderWidth", getBorderWidth());
			json.put("sectionPadding",  getSectionPaddingObject());
			json.put("sectionMargin",  getSectionMarginObject());
			json.put("column", getColumnSizeObject());
		}
		catch (JSONException ex) {
			BravelixLog.logError("Failed to create column size choices.", ex);
		}
		return json;
	}

	@Override
	public BravelixThemeSettings clone() {
		BravelixThemeSettings clone = new BravelixThemeSettings();
		clone.getSettings().putAll(this.getSettings());
		return clone;
	}

	public boolean enablePreloadImages() {
		return getBoolean(ENABLE_PRELOAD_IMAGES_KEY, true);
	}

	/**
	 * Casts the stored value to String, so a key holding a Boolean throws ClassCastException here.
	 */
	public String get(String key) {
		return (String) getSettings().get(key);
	}

	public int getBlogPostSummaryLimit() {
		return getInteger(BLOG_POST_SUMMARY_LIMIT_KEY, 150);
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	/**
	 * A null or blank string returns the default. A Boolean is used directly, and any other string
	 * is parsed by BravelixBoolean.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		Object value = getSettings().get(key);
		if (value == null || value instanceof String && !BravelixString.isSet((String) value)) {
			return defaultValue;
		}
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : BravelixBoolean.booleanValue((String) value);
	}

	public int getBorderWidth() {
		// Defaults to a 1-pixel border when unset or unparsable.
		return getInteger(ZEN_SECTION_BORDER_WIDTH, 1);
	}

	/**
	 * For example, with the defaults this gives width 1120, gutter 18, margin 32, padding 21 and
	 * availableWidth 1078.
	 */
	public JSONObject getCanvasSizeObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("width", getCanvasWidth());
		json.put("gutter", getCanvasGutter());
		json.put("margin", getCanvasMargin());
		json.put("padding", getCanvasPadding());
		json.put("availableWidth", getCanvasAvailableWidth(getCanvasWidth(), getCanvasPadding()));
		return json;
	}

	public int getCanvasGutter() {
		return getInteger(ZEN_CANVAS_GUTTER, ZEN_CANVAS_GUTTER_DEFAULT);
	}

	public int getCanvasMargin() {
		return getInteger(ZEN_CANVAS_MARGIN, ZEN_CANVAS_MARGIN_DEFAULT);
	}

	/**
	 * Clamped at zero. For example, margin 5 with section margin 11 gives 0 rather than -6.
	 */
	public int getCanvasPadding() {
		return Math.max(0, getCanvasMargin() - getSectionMargin());
	}

	public int getCanvasWidth() {
		return getInteger(ZEN_CANVAS_WIDTH, ZEN_CANVAS_WIDTH_DEFAULT);
	}

	public JSONObject getColumnSizeObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("two", getTwoColumnSizeObject());
		json.put("three", getThreeColumnSizeObject());
		return json;
	}

	public String getColumnSizesJSON() {
		return get(COLUMN_SIZES);
	}

	public Context getContextWithSettings() {
		return new VelocityContext(getSettings());
	}

	public String getCssFilesForAllMedia() {
		return get("zenExtraCSSAllMedia");
	}

	public String getCssFilesForPrintMedia() {
		return get("zenExtraCSSPrintMedia");
	}

	public String getCSSFilesIgnore() {
		return get("zenExtraCSSIgnore");
	}

	public String getDarkColor() {
		return get(DARK_COLOR);
	}

	public String getDarkGrayColor() {
		return get(DARK_GRAY_COLOR);
	}

	public boolean getDisplayLabelsAndCommentsWithoutSections() {
		return getBoolean(DISPLAY_LABELS_COMMENTS_NO_SECTIONS);
	}

	public static String getDraftsDisabled(String spaceKey) {
		return getDraftsDisabled(Confluence.getSpace(spaceKey));
	}

	public static String getDraftSharingUsername(String spaceKey) {
		return getDraftSharingUsername(Confluence.getSpace(spaceKey));
	}

	public static String getDraftSharingUsername(Space aSpace) {
		return BravelixBandanaManager.getEntry(aSpace, SPACE_DRAFT_SHARING_USERNAME_KEY);
	}

	public static String getDraftsDisabled(Space aSpace) {
		return BravelixBandanaManager.getEntry(aSpace, DRAFTS_DISABLED_KEY);
	}

	/**
	 * Retrieve the given key as a float.
	 */
	public float getFloat(String key) {
		return getFloat(key, 0.0f);
	}

	/**
	 * Retrieve the given key as a float.
	 */
	public float getFloat(String key, float defaultValue) {
		// Any exception, including a null value or text such as "22%", yields the default.
		try {
			return Float.parseFloat(get(key));
		}
		catch (Exception ex) {
			return defaultValue;
		}
	}

	public String getFontsComId() {
		return BravelixString.trimToNull(get(FONTS_COM_ID));
	}

	public String getGoogleAnalyticsID() {
		return get(GOOGLE_ANALYTICS_ID);
	}

	/**
	 * Retrieve the given key as an integer.
	 */
	public int getInteger(String key) {
		return getInteger(key, 0);
	}

	/**
	 * Retrieve the given key as an integer.
	 */
	public int getInteger(String key, int defaultValue) {
		// Any parse failure, such as a null or "20px", yields the default.
		try {
			return Integer.parseInt(get(key));
		}
		catch (Exception ex) {
			return defaultValue;
		}
	}

	public String getJavascriptFiles() {
		return get("zenExtraJavascript");
	}

	public String getJavascriptFilesIgnore() {
		return get("zenExtraJavascriptIgnore");
	}

	public String getLightColor() {
		return get(LIGHT_COLOR);
	}

	public String getLightGrayColor() {
		return get(LIGHT_GRAY_COLOR);
	}

	public String getLinkColor() {
		return get(LINK_COLOR);
	}

	public String getLogo() {
		return get(LOGO_KEY);
	}

	public int getMaxBreadcrumbsBeforeCollapse() {
		return getInteger(MAX_BREADCRUMBS_BEFORE_COLLAPSE, 5);
	}

	public String getMediumColor() {
		return get(MEDIUM_COLOR);
	}

	public String getMediumGrayColor() {
		return get(MEDIUM_GRAY_COLOR);
	}

	public String getPageNumberDelimiter() {
		return get(PAGE_NUMBER_DELIMITER_KEY);
	}

	public String getPageNumberSeparator() {
		return get(PAGE_NUMBER_SEPARATOR_KEY);
	}

	/**
	 * A missing value is passed to BravelixString.split as null.
	 */
	public List getPreloadImages() {
		return BravelixString.split(get(PRELOAD_IMAGES_KEY));
	}

	public String getPrimaryColor() {
		return get(PRIMARY_COLOR);
	}

	public static String getQuickSearchSpaceOnly(String spaceKey) {
		return getQuickSearchSpaceOnly(Confluence.getSpace(spaceKey));
	}

	public static String getQuickSearchSpaceOnly(Space aSpace) {
		// A null space reads as null here, so isQuickSearchSpaceOnly falls back to the global
		// flag.
		return aSpace == null ? null : BravelixBandanaManager.getEntry(aSpace, QUICK_SEARCH_SPACE_ONLY_ENABLED_KEY);
	}

	public String getSecondaryColor() {
		return get(SECONDARY_COLOR);
	}

	public int getSectionPaddingSide() {
		return getInteger(ZEN_MAIN_COLUMN_SECTION_PADDING_SIDE, ZEN_MAIN_COLUMN_SECTION_PADDING_SIDE_DEFAULT);
	}

	public int getSectionPaddingTopBottom() {
		return getInteger(ZEN_MAIN_COLUMN_SECTION_PADDING, ZEN_MAIN_COLUMN_SECTION_PADDING_DEFAULT);
	}

	/**
	 * The gutter is halved with integer division before rounding. For example, gutter 19 and
	 * border 1 give 9 + 2 = 11.
	 */
	public int getSectionMargin() {
		return Math.round(getCanvasGutter() / 2) + 2 * getBorderWidth();
	}

	public int getSectionMarginTop() {
		return 0;
	}

	public int getSectionMarginBottom() {
		// Twice the side margin, so with the defaults it is 22.
		return 2 * getSectionMargin();
	}

	public JSONObject getSectionMarginObject() throws JSONException {
		// With the defaults this gives top 0, right 11, bottom 22 and left 11.
		return getTopRightBottomLeftObject(getSectionMarginTop(), getSectionMargin(), getSectionMarginBottom(), getSectionMargin());
	}

	public JSONObject getSectionPaddingObject() throws JSONException {
		int sectionPadding = getSectionPaddingTopBottom();
		int sectionPaddingSide = getSectionPaddingSide();
		// With the defaults this gives 20 pixels top and bottom, and 34 pixels on each side.
		return getTopRightBottomLeftObject(sectionPadding, sectionPaddingSide, sectionPadding, sectionPaddingSide);
	}

	public int getSectionSideColumnPaddingSide() {
		return getInteger(ZEN_SIDE_COLUMN_SECTION_PADDING_SIDE, ZEN_SIDE_COLUMN_SECTION_PADDING_SIDE_DEFAULT);
	}

	public int getSectionSideColumnPaddingTopBottom() {
		return getInteger(ZEN_SIDE_COLUMN_SECTION_PADDING, ZEN_SIDE_COLUMN_SECTION_PADDING_DEFAULT);
	}

	public String getSelectedThemeName() {
		return get(DEFAULT_THEME_KEY);
	}

	/**
	 * Creates the map on first access, so every reader and writer goes through this method rather
	 * than the field.
	 */
	protected Map getSettings() {
		if (settings == null) {
			settings = new HashMap();
		}
		return settings;
	}

	public boolean getShowPageNumbers() {
		return getBoolean(SHOW_PAGE_NUMBERS_KEY);
	}

	public boolean getShowSiteLandingPageBreadcrumb() {
		return getBoolean(SHOW_SITE_LANDING_PAGE_BREADCRUMB, true);
	}

	public String getTertiaryColor() {
		return get(TERTIARY_COLOR);
	}

	public String getTextColor() {
		return get(TEXT_COLOR);
	}

	/**
	 * With the defaults, both widths are 22.4 and the padding comes from the side-column values,
	 * 20 on every edge.
	 */
	public JSONObject getThreeColumnSizeObject() throws JSONException {
		JSONObject json = new JSONObject();
		float left = getThreeColumnLeftColumnWidth();
		float right = getThreeColumnRightColumnWidth();
		json.put("width", getLeftRightObject(left, right));
		int sectionPadding = getThreeColumnTopBottomSectionPadding();
		int sectionPaddingSide = getThreeColumnLeftRightSectionPadding();
		json.put("sectionPadding", getTopRightBottomLeftObject(sectionPadding, sectionPaddingSide, sectionPadding, sectionPaddingSide));
		return json;
	}

	public float getThreeColumnLeftColumnWidth() {
		return getFloat(ZEN_THREE_COLUMN_LEFT_COLUMN_WIDTH, ZEN_THREE_COLUMN_COLUMN_WIDTH_DEFAULT);
	}

	public float getThreeColumnRightColumnWidth() {
		return getFloat(ZEN_THREE_COLUMN_RIGHT_COLUMN_WIDTH, ZEN_THREE_COLUMN_COLUMN_WIDTH_DEFAULT);
	}

	public int getThreeColumnLeftRightSectionPadding() {
		return getSectionSideColumnPaddingSide();
	}

	public int getThreeColumnTopBottomSectionPadding() {
		return getSectionSideColumnPaddingTopBottom();
	}

	public static JSONObject getTopRightBottomLeftObject(int top, int right, int bottom, int left) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("top", top);
		json.put("right", right);
		json.put("bottom", bottom);
		json.put("left", left);
		return json;
	}

	/**
	 * One width is used for both sides, 26.4 by default, and the padding uses the same side-column
	 * values as the three-column object.
	 */
	public JSONObject getTwoColumnSizeObject() throws JSONException {
		JSONObject json = new JSONObject();
		float width = getTwoColumnColumnWidth();
		json.put("width", getLeftRightObject(width, width));
		int sectionPadding = getSectionSideColumnPaddingTopBottom();
		int sectionPaddingSide = getSectionSideColumnPaddingSide();
		json.put("sectionPadding", getTopRightBottomLeftObject(sectionPadding, sectionPaddingSide, sectionPadding, sectionPaddingSide));
		return json;
	}

	public float getTwoColumnColumnWidth() {
		return getFloat(ZEN_TWO_COLUMN_COLUMN_WIDTH, ZEN_TWO_COLUMN_COLUMN_WIDTH_DEFAULT);
	}

	public String getTypeKitId() {
		return BravelixString.trimToNull(get(TYPE_KIT_ID));
	}

	public String getWhiteColor() {
		return get(WHITE_COLOR);
	}

	public String getZenSizesJSON() {
		return get(ZEN_SIZES);
	}

	public boolean notifyWatchersOffByDefault() {
		return getBoolean(NOTIFY_WATCHERS_OFF);
	}

	/**
	 * Only these two overloads write single values, which keeps values as String or Boolean.
	 * addAll and clone copy whole maps without that restriction.
	 */
	public void put(Object key, Boolean value) {
		getSettings().put(key, value);
	}

	public void put(Object key, String value) {
		getSettings().put(key, value);
	}

	public String searchTargetElement() {
		return get(SEARCH_TARGET_ELEMENT);
	}

	public boolean shouldFlagAncestorLinks() {
		return getBoolean(FLAG_ANCESTOR_LINKS_KEY);
	}

	public boolean shouldOpenNewWindowForOutsideLinks() {
		return getBoolean(NEW_WINDOW_FOR_OUTSIDE_LINKS_KEY, true);
	}

	public boolean shouldPageNumberEndWithDelimiter() {
		return getBoolean(END_PAGE_NUMBER_WITH_DELIMITER_KEY);
	}

	/**
	 * Uses the space's stored theme, not this instance's map or the override theme, and returns
	 * its properties before substitution.
	 */
	public JSONObject toJSONBeforeSubstitution(String spaceKey) {
		ThemeProperties theme = getThemeProperties(getTheme(spaceKey));
		return new JSONObject(theme.settingsBeforeSubstitution());
	}
}
