/*
 * Exposes one Confluence theme's settings through named getters over the keys declared here, with
 * static helpers that pick the site's default theme and list the installed themes. The settings
 * are read from the theme's theme.properties file. Instances come from ThemePropertiesCache
 * through getThemeProperties. reset evicts a theme's cached entry, its all-media CSS bundle and
 * the browser cache tweaker, so edits take effect on the next lookup. defaultSettings reads the
 * file and resolves values that refer to other values by rendering the text with Velocity
 * repeatedly. The site default is kept in a site-wide bandana entry, which getDefaultThemeName
 * also writes when it has to fall back.
 */
package com.bravelix.theme.settings;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.core.util.PropertyUtils;
import com.bravelix.architect.model.BravelixDesign;
import com.bravelix.core.confluence.BravelixBandanaManager;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

public class ThemeProperties extends AbstractThemeProperties
{
	// =========================================================================
	// Keys for theme.properties
	// =========================================================================
	
	public static final String BRAVELIX_THEME_NAME = "bravelixThemeName";
	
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
	
	public static final String BODY_TEXT_COLOR = "bravelixBodyColor";
	public static final String LINK_TEXT_COLOR = "bravelixLinkColor";
	public static final String CANVAS_BACKGROUND_COLOR = "bravelixBackgroundBackgroundColor";
	
	public static final String TYPE_KIT_ID = "bravelixTypekitId";
	public static final String FONTS_COM_ID = "bravelixFontsComId";
	
	public static final String HIDE_CONFLUENCE_HEADER = "bravelixConfluenceHeaderHide";
	public static final String HIDE_CONFLUENCE_TOOLBAR = "bravelixToolbarHide";
	
	public static final String HIDE_COMMENTS_FOR_ANONYMOUS = "bravelixHideCommentsForAnonymous";
	public static final String HIDE_LABELS_FOR_ANONYMOUS = "bravelixHideLabelsForAnonymous";
	
	public static final String LOGO_KEY = "bravelixLogo";
	public static final String LOGO_HEIGHT_KEY = "bravelixLogoHeight";
	public static final String LOGO_WIDTH_KEY = "bravelixLogoWidth";
	public static final String LANDING_SPACE_KEY = "bravelixLandingSpaceKey";
	public static final String SPACES_CAN_OVERRIDE_LOGO = "bravelixLogoSpaceCanOverride";
	
	public static final String NEW_WINDOW_FOR_OUTSIDE_LINKS_KEY = "bravelixNewWindowForOutsideLinks";
	
	public static final String GOOGLE_ANALYTICS_ID = "googleAnalyticsID";
	
	public static final String FLAG_ANCESTOR_LINKS_KEY = "bravelixFlagAncestorLinks";

	/**
	 * The all-media value is split into a list by getCssFileNamesForAllMedia; the print-media and
	 * JavaScript values are returned as single strings.
	 */
	public static final String CSS_EXTRAS_ALL_MEDIA = "bravelixCustomCSS";
	public static final String CSS_EXTRAS_PRINT_MEDIA = "bravelixCustomCSSPrintMedia";
	public static final String JAVASCRIPT_EXTRAS = "bravelixCustomJavaScript";
	
	public static final String TITLE_LAYER_LOCATION = "bravelixTitleLocation";
	public static final String LIKES_LABELS_LAYER_LOCATION = "bravelixLikesLabelsLocation";
	public static final String COMMENTS_LAYER_LOCATION = "bravelixCommentsLocation";
	
	
	public static ThemeProperties getThemeProperties(String themeName)
	{
		try
		{
			// A cache miss builds a new instance for the name; a failure while loading surfaces as
			// ExecutionException.
			return ThemePropertiesCache.getThemeProperties(themeName);
		}
		catch (ExecutionException ex)
		{
			// On failure, callers get an instance with an empty theme name rather than null, so
			// its properties file path is built from that empty name.
			BravelixLog.logError("Unable to read theme properties for " + themeName, ex);
			return new ThemeProperties("");
		}
	}
	
	public static void reset(String themeName)
	{
		// The properties entry is evicted first, so rebuilt CSS or tweaked browser caching reads
		// the updated theme rather than the stale instance.
		ThemePropertiesCache.reset(themeName);
		ThemeCssCache.resetBundle(BravelixThemeSettings.getCssCacheKey(themeName, "all"));
		
		BravelixThemeSettings.resetBrowserCacheTweaker();
	}
	
	/**
	 * The theme that overrides every space's and the site's choice, or null. No override theme is
	 * kept, so this is null. Faster than getDefaultThemeName because it does not wait for
	 * Confluence setup to complete.
	 */
	public static String getOverrideTheme()
	{
		return null;
	}
	
	/**
	 * Since no override theme is kept, there is no cached override to drop.
	 */
	public static void resetThemeOverridesCache()
	{
	}
	
	/**
	 * The override theme, else the site's configured theme when it is installed, else the first
	 * installed theme, which is then saved as the site's theme. Null when no theme is installed.
	 */
	public static String getDefaultThemeName()
	{
		// Every call blocks here until setup has completed, even when a theme name is already
		// stored.
		Confluence.waitForConfluenceSetupComplete();
		String themeName = getOverrideTheme();
		if (!BravelixString.isSet(themeName))
		{
			// The null first argument selects the same site-wide entry that setDefaultThemeName
			// writes.
			themeName = BravelixBandanaManager.getEntry(null, BravelixDesign.SITE_THEME_NAME);
		}
		// A stored name whose theme is no longer installed is dropped so that a fallback is chosen
		// below.
		if (!isInstalled(themeName))
		{
			themeName = null;
		}
		// Example: installed themes "ocean" and "alpine", stored name "gone"; isInstalled fails,
		// the sorted list is [alpine, ocean], and "alpine" is returned and saved, so later calls
		// find it stored.
		if (themeName == null && !getAvailableThemes().isEmpty())
		{
			themeName = getAvailableThemes().get(0);
			setDefaultThemeName(themeName);
		}
		return themeName;
	}
	
	public static void setDefaultThemeName(String themeName)
	{
		BravelixBandanaManager.saveEntry(null, BravelixDesign.SITE_THEME_NAME, themeName);
	}
	
	/**
	 * Goes through getDefaultThemeName, so it may save the first installed theme as the site's.
	 */
	public static boolean isConfiguredDefaultTheme(String themeName)
	{
		return themeName != null && themeName.equals(getDefaultThemeName());
	}
	
	public static boolean isInstalled(String themeName)
	{
		return ThemePlugin.isPlugin(themeName);
	}
	
	/** The installed themes' names in alphabetical order. */
	public static List<String> getAvailableThemes()
	{
		List<String> themeNames = ThemePlugin.getPluginThemeNames();
		// Sorts in place, so the list returned by getPluginThemeNames is itself reordered; String
		// order puts uppercase before lowercase.
		Collections.sort(themeNames);
		return themeNames;
	}
	
	/**
	 * Where theme folders are read from in developer mode: the themes folder of the external
	 * development location.
	 */
	public static File getExternalDevelopmentThemesDirectory()
	{
		return new File(ExternalDevelopmentMode.externalFileLocation(), "themes");
	}
	
	/**
	 * Set once by the constructor; getPropertiesFile and settingsBeforeSubstitution use it to find
	 * this theme's files.
	 */
	protected String themeName;
	
	/**
	 * Protected, so outside this package and its subclasses instances are obtained through
	 * getThemeProperties and its cache rather than built directly.
	 */
	protected ThemeProperties(String themeName)
	{
		super();
		this.themeName = themeName;
	}
	
	/**
	* Loads the default settings from the theme's properties file.
	*/
	@SuppressWarnings("rawtypes")
	@Override
	protected Map defaultSettings()
	{
		// Either failure is logged and yields empty Properties, so a missing or unreadable file
		// leaves the theme without file values instead of throwing.
		Properties result = null;
		try
		{
			String fileContents = BravelixFile.readFile(getPropertiesFile());
			// Can also throw IOException while parsing; that is handled by the second catch.
			result = this.resolveSelfReferencingProperties(fileContents);
		}
		catch (FileNotFoundException e)
		{
			BravelixLog.logError("Failed to read theme settings from file: "
				+ getPropertiesFile(), e);
			result = new Properties();
		}
		catch (IOException e)
		{
			BravelixLog.logError("Failed to read theme settings from file: "
				+ getPropertiesFile(), e);
			result = new Properties();
		}
		
		return result;
	}
	
	public String getBodyTextColor()
	{
		return get(BODY_TEXT_COLOR);
	}
	
	public String getCanvasBackgroundColor()
	{
		return get(CANVAS_BACKGROUND_COLOR);
	}
	
	public String getCommentsLocation()
	{
		return get(COMMENTS_LAYER_LOCATION);
	}
	
	/**
	 * Return the css files for all media as a List of Strings.
	 */
	public List<String> getCssFileNamesForAllMedia()
	{
		return BravelixString.split(getCssFilesForAllMedia());
	}

	public String getCssFilesForAllMedia()
	{
		return get(CSS_EXTRAS_ALL_MEDIA);
	}
	
	public String getCssFilesForPrintMedia()
	{
		return get(CSS_EXTRAS_PRINT_MEDIA);
	}

	public String getDarkColor()
	{
		return get(DARK_COLOR);
	}
	
	public String getDarkGrayColor()
	{
		return get(DARK_GRAY_COLOR);
	}
	
	@SuppressWarnings("deprecation")
	public String getFontsComId()
	{
		return BravelixString.trimToNull(get(FONTS_COM_ID));
	}
	
	public String getGoogleAnalyticsID()
	{
		return get(GOOGLE_ANALYTICS_ID);
	}

	/**
	 * Return javascript files as a String.
	 */
	public String getJavascriptFiles()
	{
		return get(JAVASCRIPT_EXTRAS);
	}
	
	public String getLightColor()
	{
		return get(LIGHT_COLOR);
	}
	
	public String getLightGrayColor()
	{
		return get(LIGHT_GRAY_COLOR);
	}
	
	public String getLikesLabelsLocation()
	{
		return get(LIKES_LABELS_LAYER_LOCATION);
	}
	
	public String getLinkTextColor()
	{
		return get(LINK_TEXT_COLOR);
	}
	
	public String getLogo()
	{
		return get(LOGO_KEY);
	}
	
	public String getLogoHeight()
	{
		return get(LOGO_HEIGHT_KEY);
	}
	
	public String getLogoWidth()
	{
		return get(LOGO_WIDTH_KEY);
	}

	public String getMediumColor()
	{
		return get(MEDIUM_COLOR);
	}

	public String getMediumGrayColor()
	{
		return get(MEDIUM_GRAY_COLOR);
	}
	
	public String getPrimaryColor()
	{
		return get(PRIMARY_COLOR);
	}
	
	@Override
	protected String getPropertiesFile()
	{
		// Resolved through ThemePlugin.getThemeFile from the theme name, so the path depends on
		// where that plugin places the theme.
		return ThemePlugin.getThemeFile(getThemeName(), "theme.properties").getAbsolutePath();
	}
	
	public String getSecondaryColor()
	{
		return get(SECONDARY_COLOR);
	}
	
	public String getTertiaryColor()
	{
		return get(TERTIARY_COLOR);
	}
	
	/** Get the name of the theme these properties belong to */
	public String getThemeName()
	{
		return themeName;
	}
	
	public String getThemeNameInProperties()
	{
		return get(BRAVELIX_THEME_NAME);
	}
	
	public String getTitleLocation()
	{
		return get(TITLE_LAYER_LOCATION);
	}
	
	public String getTypeKitId()
	{
		return BravelixString.trimToNull(get(TYPE_KIT_ID));
	}
	
	public String getWhiteColor()
	{
		return get(WHITE_COLOR);
	}
	
	public String landingSpaceKey()
	{
		return BravelixString.trimToNull(get(LANDING_SPACE_KEY));
	}
	
	/**
	 * Resolve properties that may refer to each other by rendering the file
	 * contents with its own properties until the contents stop changing.
	 */
	protected Properties resolveSelfReferencingProperties(String fileContents) throws IOException
	{
		// Example: "a=red" and "b=${a}": pass one parses b as "${a}" and renders the text to
		// "b=red", which differs; pass two renders no change, so b=red is returned. Each level of
		// chained reference needs another pass.
		int count = 0;
		Properties props;
		String prev;
		do
		{
			props = new Properties();
			// A fresh Properties is built each pass; a key that appears twice keeps its last
			// value.
			props.load(new StringReader(fileContents));
			prev = fileContents;
			// The whole text is rendered as a Velocity template with the properties just parsed as
			// its context, so ${key} references become their current values.
			fileContents = VelocityUtils.getRenderedContent(fileContents, props);
			
			// count is tested before it is incremented, so this fires on the twenty-second pass
			// and returns the properties parsed before that pass's rendering.
			if (count++ > 20)
			{
				BravelixLog.logError("Probably infinite loop detected in theme properties references. Twenty passes and still changing.");
				return props;
			}
		}
		while ( ! prev.equals(fileContents));
		// The text no longer changes, so props, parsed from it, already hold the substituted
		// values.
		return props;
	}
	
	/**
	* Uses theme.properties as is, without substitution.
	*/
	@SuppressWarnings("rawtypes")
	public Map settingsBeforeSubstitution()
	{
		try
		{
			// The path is built from the theme directory, not through getThemeFile as in
			// getPropertiesFile, and the log message below reports getPropertiesFile's path.
			File location = new File(ThemePlugin.getThemeDirectory(getThemeName()), "theme.properties");
			return PropertyUtils.getPropertiesFromStream(new FileInputStream(location));
		}
		catch (FileNotFoundException e)
		{
			BravelixLog.logError("Failed to read theme settings from file: " + getPropertiesFile(), e);
			return new Properties();
		}
	}

	public boolean shouldFlagAncestorLinks()
	{
		// Passes true as the fallback, unlike the one-argument flags;
		// shouldOpenNewWindowForOutsideLinks does the same.
		return getBoolean(FLAG_ANCESTOR_LINKS_KEY, true);
	}
	
	public boolean shouldHideCommentsForAnonymous()
	{
		return getBoolean(HIDE_COMMENTS_FOR_ANONYMOUS);
	}
	
	public boolean shouldHideConfluenceHeader()
	{
		return getBoolean(HIDE_CONFLUENCE_HEADER);
	}
	
	public boolean shouldHideConfluenceToolbar()
	{
		return getBoolean(HIDE_CONFLUENCE_TOOLBAR);
	}
	
	public boolean shouldHideLabelsForAnonymous()
	{
		return getBoolean(HIDE_LABELS_FOR_ANONYMOUS);
	}
	
	public boolean shouldOpenNewWindowForOutsideLinks()
	{
		return getBoolean(NEW_WINDOW_FOR_OUTSIDE_LINKS_KEY, true);
	}
	
	public boolean spacesCanOverrideLogo()
	{
		return getBoolean(SPACES_CAN_OVERRIDE_LOGO);
	}
}
