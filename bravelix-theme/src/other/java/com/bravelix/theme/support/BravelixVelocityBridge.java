package com.bravelix.theme.support;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.upm.license.storage.lib.AtlassianMarketplaceUriFactory;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.seo.util.BravelixSEO;
import com.bravelix.theme.conditions.BravelixDeveloperLicenseCondition;
import com.bravelix.theme.model.PageWrapper;
import com.bravelix.theme.model.SpaceWrapper;
import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.settings.ThemePlugin;
import com.bravelix.theme.settings.ThemeProperties;
import com.bravelix.theme.util.ThemePress;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Provides access to theme functionality that Velocity templates can use.
 */
public class BravelixVelocityBridge {

	protected ThirdPartyPluginLicenseStorageManager thirdPartyPluginLicenseStorageManager;
	protected AtlassianMarketplaceUriFactory marketplaceUriFactory;

	// Methods implementing functionality required for Velocity templates

	/**
	 * Gets the Architect pages of the given type
	 */
	public List<Page> architectPages(String anArchitectPageType) {

		return ThemePress.architectPages(anArchitectPageType);

	}

	/**
	 * List of Bravelix Architect content bundles that can be used for the given
	 * page title
	 */
	public List<Page> availableArchitectPages(String pageTitle) {

		return ThemePress.availableArchitectPages(pageTitle);

	}

	/**
	 * Returns the block macros within a column macro of an Architect page. The
	 * macros are represented as MacroDefinition objects. An empty list is
	 * returned if the page or the column macro is missing.
	 */
	public List<MacroDefinition> blockMacros(AbstractPage abstractPage,
			MacroDefinition columnMacro) {

		// Both arguments must be present before a PageWrapper is built. Otherwise a new empty list
		// is returned, so templates can loop over the result without a null test. The empty list
		// is new on every call, so adding to it changes nothing shared.
		if ((abstractPage != null) && (columnMacro != null)) {
			return pageWrapper(abstractPage).getBlockMacros(columnMacro);
		}
		return new ArrayList<MacroDefinition>();

	}

	/**
	 * Returns the column macros within a layer macro of an Architect page. The
	 * macros are represented as MacroDefinition objects. An empty list is
	 * returned if the page or the layer macro is missing.
	 */
	public List<MacroDefinition> columnMacros(AbstractPage abstractPage,
			MacroDefinition layerMacro) {

		if ((abstractPage != null) && (layerMacro != null)) {
			return pageWrapper(abstractPage).getColumnMacros(layerMacro);
		}
		return new ArrayList<MacroDefinition>();

	}

	/**
	 * Get the location of the comments for all content views
	 * 
	 * @return "full-width" or "content"
	 */
	public String commentsLocation(String themeName) {
		// Methods that take a theme name read ThemeProperties for that theme directly. The colour,
		// logo and font getters instead go through BravelixThemeSettings with a space key, a page id
		// or a page, so pass the kind of value each parameter names.
		ThemeProperties themeProperties = ThemeProperties
				.getThemeProperties(themeName);
		return themeProperties.getCommentsLocation();
	}

	/**
	 * Get the CSS bundle for a media type.
	 * 
	 */
	public String cssBundle(final String mediaType, final String pageIdAsString,
			final String spaceKey) {
		return BravelixThemeSettings.cssBundle(mediaType, pageIdAsString, spaceKey);
	}

	/**
	 * Get the files for screen and all media CSS
	 * 
	 */
	public String cssFilesForAllMedia(String pageIdAsString, String spaceKey) {
		// Both the page id and the space key are used to choose the theme properties here. The
		// colour getters use only the space key.
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(pageIdAsString, spaceKey);
		return themeProperties.getCssFilesForAllMedia();
	}

	/**
	 * Get the file for printer CSS
	 * 
	 */
	public String cssFilesForPrintMedia(String pageIdAsString, String spaceKey) {
		// Properties are chosen the same way as for cssFilesForAllMedia, by page id and space key
		// together.
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(pageIdAsString, spaceKey);
		return themeProperties.getCssFilesForPrintMedia();
	}

	/**
	 * Gets a descriptive title for an Architect page.
	 * 
	 * @param pageIdAsString
	 *            The id of the Architect page
	 * @return The descriptive title
	 */
	public String descriptiveTitleForArchitectPage(String pageIdAsString) {
		return ThemePress.getDescriptiveTitleForArchitectPage(pageIdAsString);
	}

	/**
	 * Returns the distance between the two pages, going up.
	 * 
	 * @param ancestorPage
	 * @param descendantPage
	 * @return
	 */
	public int distanceBetween(Page ancestorPage, Page descendantPage) {
		return ThemePress.distanceBetween(ancestorPage, descendantPage);
	}

	/**
	 * Gets the Page for the Architect page with the specified title
	 * 
	 * @param abstractPage
	 *            The page used to determine the location of the Architect page
	 * @param architectPageTitle
	 *            The title of the Architect page being sought
	 * @return
	 */
	public Page getArchitectPage(AbstractPage abstractPage,
			String architectPageTitle) {
		return BravelixThemeSettings.getArchitectPage(abstractPage,
				architectPageTitle);
	}

	/**
	 * Gets the name of the Architect page with the specified title
	 * 
	 * @param abstractPage
	 *            The page used to determine the location of the Architect page
	 * @param architectPageTitle
	 *            The title of the Architect page being sought
	 * @return
	 */
	public String getArchitectPageName(AbstractPage abstractPage,
			String architectPageTitle) {

		return BravelixThemeSettings.getArchitectPageName(abstractPage,
				architectPageTitle);
	}

	/**
	 * Gets the key of the Space that contains an Architect page.
	 * 
	 * @param abstractPage
	 *            The page used to determine the location of the Architect page
	 * @param architectPageTitle
	 *            The title of the Architect page being sought
	 * @return The Space key
	 */
	public String getArchitectSpaceKey(AbstractPage abstractPage,
			String architectPageTitle) {
		return BravelixThemeSettings.getArchitectSpaceKey(abstractPage,
				architectPageTitle);
	}

	/**
	 * Gets the Architect type of an Architect page
	 */
	public String getArchitectTypeForArchitectPage(AbstractPage abstractPage) {

		return ThemePress.getArchitectTypeForArchitectPage(abstractPage);

	}

	/**
	 * Returns a map where the keys are the attachments on a page and the values
	 * are the historical versions of the page attachments.
	 * 
	 * @param abstractPage
	 *            The Confluence page for which the attachments are returned
	 * @return Map<Attachment, Attachment>
	 */
	public Map<Attachment, Attachment> getAttachmentsAndHistoricalVersions(
			AbstractPage abstractPage) {
		return ThemePress.getAttachmentsAndHistoricalVersions(abstractPage);
	}

	/**
	 * A list of the permitted child pages of the architect page root in the
	 * default space.
	 * 
	 */
	public List<Page> getAvailableArchitectPages() throws Exception {

		// The root comes from getOrCreateArchitectPageRoot on the default space wrapper. Any
		// Exception it raises is declared here and passed on to the template caller, and the
		// children are listed through getPermittedChildren.
		Page architectPageRoot = SpaceWrapper
				.getThemePressDefaultSpaceWrapper().getOrCreateArchitectPageRoot();
		// The result lists only the children returned by getPermittedChildren for the root found
		// above.
		return Confluence.getPermittedChildren(architectPageRoot);

	}

	/**
	 * Get a list of the Spaces that can be sites
	 * 
	 */
	public List<Space> getAvailableSiteMasterSpaces() {
		// Every global space is offered as a candidate, with no filtering by theme at this point.
		return Confluence.getAllGlobalSpaces();
	}

	/**
	 * Get the background color defined in .bravelix.theme.properties
	 * 
	 * @return
	 */
	public String getBackgroundColor(String spaceKey) {
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(spaceKey);
		return themeProperties.getCanvasBackgroundColor();
	}

	/**
	 * Get in-browser tweaker settings
	 */
	public String getBrowserCacheTweaker() {
		return BravelixThemeSettings.getBrowserCacheTweaker();
	}

	/**
	 * Get the overall color for dark, default web elements
	 */
	public String getDarkColor(String spaceKey) {

		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(spaceKey);
		return themeProperties.getDarkColor();
	}

	/**
	 * Get the overall color for dark gray areas
	 */
	public String getDarkGrayColor(String spaceKey) {
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(spaceKey);
		return themeProperties.getDarkGrayColor();
	}

	/**
	 * Gets a displayable title for an Architect page.
	 * 
	 * @param aPage
	 *            The Architect page
	 * @return The displayable title, or an empty string if there is no page
	 */
	public String getDisplayableArchitectPageTitle(AbstractPage aPage) {
		// An absent page gives an empty string rather than null, so templates can print the result
		// directly.
		if (aPage == null) {
			return "";
		}
		return pageWrapper(aPage).displayableArchitectPageTitle();
	}

	/**
	 * Gets the location where an external development environment is accessible.
	 * 
	 * @return The external development location
	 */
	public String getExternalDeveloperLocation() {
		return ExternalDevelopmentModeSettings.getExternalLocation();
	}

	/**
	 * Get the external ID of the fonts.com website for web fonts
	 */
	public String getFontsComId(String spaceKey) {
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(spaceKey);
		return themeProperties.getFontsComId();
	}

	/**
	 * Blog posts look up their layout under the Architect page title ".bravelix.blog.layout" and
	 * every other page uses ".bravelix.layout". Both go through getArchitectPage with the same page,
	 * so only the title differs between the two cases.
	 */
	public Page getLayout(AbstractPage abstractPage) {
		// handle blog layouts differently
		if (Confluence.isBlog(abstractPage)) {
			return BravelixThemeSettings.getArchitectPage(abstractPage,
					".bravelix.blog.layout");
		} 
			return BravelixThemeSettings.getArchitectPage(abstractPage,
					".bravelix.layout");
		
	}

	/**
	 * Get the lighter version of primary color
	 */
	public String getLightColor(String spaceKey) {
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(spaceKey);
		return themeProperties.getLightColor();
	}

	/**
	 * Get the light gray color
	 */
	public String getLightGrayColor(String spaceKey) {
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(spaceKey);
		return themeProperties.getLightGrayColor();
	}

	/**
	 * Get the logo defined in .bravelix.theme.properties, if any
	 * 
	 * @return
	 */
	public String getLogo(String spaceKey) {
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(spaceKey);
		return themeProperties.getLogo();
	}

	public String getLogoTargetSpace(String spaceKey) {
		return BravelixThemeSettings.getLogoTargetSpace(spaceKey);
	}

	/**
	 * Get the medium version of primary color
	 */
	public String getMediumColor(String spaceKey) {
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(spaceKey);
		return themeProperties.getMediumColor();
	}

	/**
	 * Get the medium gray color
	 */
	public String getMediumGrayColor(String spaceKey) {
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(spaceKey);
		return themeProperties.getMediumGrayColor();
	}

	/**
	 * Get the meta description for a page to be used as the HTML meta
	 * description
	 * 
	 * @return
	 */
	public String getMetaDescription(String pageIdAsString) {
		return BravelixSEO.getMetaDescription(pageIdAsString);
	}

	/**
	 * Get the primary web color defined in .bravelix.theme.properties
	 */
	public String getPrimaryColor(String spaceKey) {
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(spaceKey);
		return themeProperties.getPrimaryColor();
	}

	public String getProductVersion() {
		return ThemePress.getProductVersion();
	}

	/**
	 * Get the URL to redirect browsers to for a page
	 * 
	 * @return
	 */
	public String getRedirectURL(String pageIdAsString) {
		return BravelixSEO.getRedirectPageURL(pageIdAsString);
	}

	/**
	 * Get the secondary web color defined in .bravelix.theme.properties
	 */
	public String getSecondaryColor(String spaceKey) {
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(spaceKey);
		return themeProperties.getSecondaryColor();
	}

	/**
	 * Get the current site master Space.
	 * 
	 * @return The Space in which the site master page resides
	 */
	public Space getSiteMasterSpace() {
		return BravelixThemeSettings.getSiteMasterSpace();
	}

	/**
	 * Get the key of the Space that contains the site master design pages.
	 */
	public String getSiteMasterSpaceKey() {
		return BravelixThemeSettings.getSiteMasterSpaceKey();
	}

	/**
	 * Get the tertiary web color
	 */
	public String getTertiaryColor(String spaceKey) {
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(spaceKey);
		return themeProperties.getTertiaryColor();
	}

	/**
	 * Gets a list of the names of themes.
	 * 
	 * @return The list of theme names
	 */
	public List<String> getThemeNames() {
		return BravelixThemeSettings.getThemeNames();
	}

	/**
	 * Gets the path to the theme resources
	 * 
	 * @return The path to the theme resources
	 */
	public String getThemeResourcePath() {
		return ThemePress.getThemeResourcePath();
	}

	/**
	 * Gets the title of a page
	 * 
	 * @param abstractPage
	 * @return
	 */
	public String getTitle(AbstractPage abstractPage) {
		return ThemePress.getTitle(abstractPage);
	}

	/**
	 * Gets the title of a page
	 * 
	 * @param abstractPage
	 *            The Confluence page for which to get the title
	 * @param useDraft
	 *            True if the draft version of the page is used
	 * @return The page title
	 */
	public String getTitle(AbstractPage abstractPage, boolean useDraft) {
		return ThemePress.getTitle(abstractPage, useDraft);
	}

	/**
	 * Gets the title of a page without adornment
	 * 
	 * @param abstractPage
	 *            The Confluence page for which to get the title
	 * @return The unadorned page title
	 */
	public String getTitleUnadorned(AbstractPage abstractPage) {
		return ThemePress.getTitleUnadorned(abstractPage);
	}

	/**
	 * Gets the title of a page without adornment
	 * 
	 * @param abstractPage
	 *            The Confluence page for which to get the title
	 * @param useDraft
	 *            True if the draft version of the page is used
	 * @return The unadorned page title
	 */
	public String getTitleUnadorned(AbstractPage abstractPage,
			boolean useDraft) {
		return ThemePress.getTitleUnadorned(abstractPage, useDraft);
	}

	/**
	 * Get the Kit ID for typekit.com for fonts
	 */
	public String getTypeKitId(String spaceKey) {
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(spaceKey);
		return themeProperties.getTypeKitId();
	}

	/**
	 * Get the web color for white defined in .bravelix.theme.properties
	 */
	public String getWhiteColor(String spaceKey) {
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(spaceKey);
		return themeProperties.getWhiteColor();
	}

	/**
	 * Get the value to use for the HTML window title for a page
	 * 
	 * @return
	 */
	public String getWindowTitle(String pageIdAsString) {
		return BravelixSEO.getWindowTitle(pageIdAsString);
	}

	/**
	 * Determines if layer MacroDefinitions have been defined.
	 */
	public boolean hasLayers(String pageIdAsString) {
		// An id that resolves to nothing reports no layers. The short-circuit keeps pageWrapper
		// from being called with null.
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return (abstractPage != null) && pageWrapper(abstractPage).hasLayerMacros();
	}

	/**
	 * Determines if the theme of a Space has a logo defined
	 */
	public boolean hasLogo(String spaceKey) {
		return ThemePress.hasLogo(spaceKey);
	}

	/**
	 * Should the breadcrumbs be hidden?
	 * 
	 * @return true if there is no page or it is set to hide breadcrumbs
	 */
	public boolean hideBreadcrumbs(AbstractPage abstractPage) {
		// A missing page means hidden. A null page returns true without building a PageWrapper, so
		// templates drop the breadcrumbs instead of failing.
		return (abstractPage == null) || pageWrapper(abstractPage).getHideBreadcrumbs();
	}

	/**
	 * Determines if the breadcrumbs should be hidden.
	 * 
	 * @param pageIdAsString
	 *            The pageId of the page being considered
	 * @return True if the breadcrumbs should be hidden
	 */
	public boolean hideBreadcrumbs(String pageIdAsString) {
		// The id is resolved to a page or blog post. An id that matches neither gives true, the
		// same as passing a null page to the other overload.
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return (abstractPage == null) || pageWrapper(abstractPage).getHideBreadcrumbs();
	}

	/**
	 * Should the comments be hidden for the page?
	 * 
	 * @return true if there is no page or it is set to hide comments
	 */
	public boolean hideComments(AbstractPage abstractPage) {
		return (abstractPage == null) || pageWrapper(abstractPage).getHideComments();
	}

	/**
	 * Determines if the comments should be hidden for anonymous users
	 */
	public boolean hideCommentsForAnonymous(AbstractPage abstractPage) {
		// Theme properties are chosen from the page itself, as in the other anonymous-user and
		// link settings below.
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(abstractPage);
		return themeProperties.shouldHideCommentsForAnonymous();
	}

	/**
	 * Gets whether the Confluence header should be hidden or not
	 * 
	 * @param themeName
	 *            The theme name whose setting is considered
	 * @return True if the header should be hidden, otherwise false
	 */
	public boolean hideConfluenceHeader(String themeName) {
		ThemeProperties themeProperties = ThemeProperties
				.getThemeProperties(themeName);
		return themeProperties.shouldHideConfluenceHeader();
	}

	/**
	 * Gets whether the Confluence toolbar should be hidden or not
	 * 
	 * @param themeName
	 *            The theme name whose setting is considered
	 * @return True if the toolbar should be hidden, otherwise false
	 */
	public boolean hideConfluenceToolbar(String themeName) {
		ThemeProperties themeProperties = ThemeProperties
				.getThemeProperties(themeName);
		return themeProperties.shouldHideConfluenceToolbar();
	}

	/**
	 * Determines if labels should be hidden for anonymous users
	 */
	public boolean hideLabelsForAnonymous(AbstractPage abstractPage) {
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(abstractPage);
		return themeProperties.shouldHideLabelsForAnonymous();
	}

	/**
	 * Should the likes and labels be hidden for the page?
	 * 
	 * @return true if there is no page or it is set to hide likes and labels
	 */
	public boolean hideLikesAndLabels(AbstractPage abstractPage) {
		return (abstractPage == null) || pageWrapper(abstractPage).getHideLikesAndLabels();
	}

	/**
	 * Should the metadata be hidden for the page?
	 * 
	 * @return true if there is no page or it is set to hide metadata
	 */
	public boolean hidePageMetadata(AbstractPage abstractPage) {
		return (abstractPage == null) || pageWrapper(abstractPage).getHidePageMetadata();
	}

	/**
	 * Determines if the page metadata should be hidden.
	 * 
	 * @param pageIdAsString
	 *            The pageId of the page being considered
	 * @return True if the metadata should be hidden
	 */
	public boolean hidePageMetadata(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return (abstractPage == null) || pageWrapper(abstractPage).getHidePageMetadata();
	}

	/**
	 * Determines if the pageTitle should be hidden.
	 * 
	 * @param abstractPage
	 *            The page being considered
	 * @return True if the pageTitle should be hidden
	 */
	public boolean hidePageTitle(AbstractPage abstractPage) {
		return (abstractPage == null) || pageWrapper(abstractPage).getHidePageTitle();
	}

	/**
	 * Determines if the pageTitle should be hidden.
	 * 
	 * @param pageIdAsString
	 *            The pageId of the page being considered
	 * @return True if the pageTitle should be hidden
	 */
	public boolean hidePageTitle(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return (abstractPage == null) || pageWrapper(abstractPage).getHidePageTitle();
	}

	/**
	 * Gets a list of the names of image files defined within the Theme used by
	 * a Space.
	 * 
	 * @param spaceKey
	 *            The key of the Space whose Theme is used
	 * @return The list of image names
	 */
	public List<String> imageNames(String spaceKey) {
		// The space key is first turned into a theme name, and the image list belongs to that
		// theme. Spaces that share a theme therefore get the same list.
		return ThemePlugin.getImageNames(BravelixThemeSettings
				.getThemeName(spaceKey));
	}

	/**
	 * Initializes development mode by resetting the caches on browser reload.
	 */
	public void initializeDevelopmentMode() {

		// Development mode counts as on when external developer mode is active or when caches are
		// switched off in its settings. Caches are reset only when that holds and the request is
		// also a browser reload, so ordinary navigation in development still reuses cached theme
		// data. Outside development mode a reload never clears them. Because of the short-circuit,
		// isBrowserReload is consulted only in development mode.
		boolean isDevelopmentMode = ExternalDevelopmentMode.isDeveloperMode()
				|| !ExternalDevelopmentModeSettings.cachesEnabled();
		if (isDevelopmentMode && Confluence.isBrowserReload()) {
			BravelixThemeSettings.resetCaches();
		}

	}

	/**
	 * Is this an Architect page?
	 * 
	 * @param abstractPage
	 * @return
	 */
	public boolean isArchitectPage(AbstractPage abstractPage) {
		return ThemePress.isArchitectPage(abstractPage);
	}

	/**
	 * Determines if the page is an Architect page.
	 * 
	 * @param pageIdAsString
	 *            The pageId of the page being considered
	 * @return True if the page is an Architect page, otherwise false
	 */
	public boolean isArchitectPage(String pageIdAsString) {
		// The id is resolved first, and the result, null when nothing matches, goes to the
		// AbstractPage overload, so both overloads share one test.
		return isArchitectPage(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	/**
	 * Determines if the page is a banner page
	 * 
	 * @param abstractPage
	 *            The page to test
	 * @return True if the page is a banner page
	 */
	public boolean isBannerPage(AbstractPage abstractPage) {
		return ThemePress.isBannerPage(abstractPage);
	}

	/**
	 * See if a Space uses Bravelix Theme module
	 * 
	 * @param spaceKey
	 * @return
	 */
	public boolean isBravelix(String spaceKey) {
		return ThemePress.isBravelix(spaceKey);
	}

	/**
	 * Is the Bravelix Theme version at least a certain value?
	 * 
	 * @param versionString
	 * @return
	 */
	public boolean isBravelixVersionAtLeast(String versionString) {
		return ThemePress.isBravelixVersionAtLeast(versionString);
	}

	/**
	 * Checks to see if a valid developer license is available
	 * 
	 * @return True if a valid developer license is available
	 */
	public boolean isDeveloperLicense() {
		return BravelixDeveloperLicenseCondition.validDeveloperLicense();
	}

	/**
	 * Is this a footer page?
	 * 
	 * @param abstractPage
	 * @return
	 */
	public boolean isFooterPage(AbstractPage abstractPage) {
		return ThemePress.isFooterPage(abstractPage);
	}

	/**
	 * Is this a header page?
	 * 
	 * @param abstractPage
	 * @return
	 */
	public boolean isHeaderPage(AbstractPage abstractPage) {
		return ThemePress.isHeaderPage(abstractPage);
	}

	/**
	 * Is the page a layout page?
	 * 
	 * @return
	 */
	public boolean isLayoutPage(AbstractPage abstractPage) {
		return ThemePress.isLayoutPage(abstractPage);
	}

	/**
	 * Is this a menu page?
	 * 
	 * @param abstractPage
	 * @return
	 */
	public boolean isMenuPage(AbstractPage abstractPage) {
		return ThemePress.isMenuPage(abstractPage);
	}

	/**
	 * Does the Space use Bravelix and the default theme?
	 * 
	 * @return true if it uses the default theme
	 */
	public boolean isUsingDefaultTheme(String spaceKey) {
		// isBravelix is tested first, so SpaceWrapper is consulted only for spaces that use the
		// Bravelix theme. Any other space gives false.
		return isBravelix(spaceKey) && SpaceWrapper.get(spaceKey).isUsingDefaultTheme();
	}

	/**
	 * Get the JavaScript bundle for a page.
	 * 
	 */
	public String javaScriptBundle(final String pageIdAsString, final String spaceKey,
			final boolean customCode) {
		return BravelixThemeSettings.javaScriptBundle(pageIdAsString, spaceKey, customCode);
	}

	/**
	 * Get the landing Space for the theme in which it is used
	 */
	public String landingSpaceKey(String spaceKey) {
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(spaceKey);
		return themeProperties.landingSpaceKey();
	}

	/**
	 * Returns the layer macros of a page, represented as MacroDefinition
	 * objects. An empty list is returned if there is no page.
	 */
	public List<MacroDefinition> layerMacros(AbstractPage abstractPage) {
		// No page gives a fresh empty list rather than null, the same rule blockMacros and
		// columnMacros follow for the column and block levels.
		if (abstractPage == null) {
			return new ArrayList<MacroDefinition>();
		}
		return pageWrapper(abstractPage).getLayerMacros();
	}

	/**
	 * Location of likes and labels for all content views
	 * 
	 * @return "full-width" or "content"
	 */
	public String likesLabelsLocation(String themeName) {
		ThemeProperties themeProperties = ThemeProperties
				.getThemeProperties(themeName);
		return themeProperties.getLikesLabelsLocation();
	}

	/**
	 * Gets the logo defined by a theme
	 * 
	 * @return The logo of the theme
	 */
	public String logoForTheme(String themeName) {
		ThemeProperties themeProperties = ThemeProperties
				.getThemeProperties(themeName);
		return themeProperties.getLogo();
	}

	/**
	 * Gets the logo height defined by a theme
	 * 
	 * @return The logo height
	 */
	public String logoHeightForTheme(String themeName) {
		ThemeProperties themeProperties = ThemeProperties
				.getThemeProperties(themeName);
		return themeProperties.getLogoHeight();
	}

	/**
	 * Gets the logo width defined by a theme
	 * 
	 * @return The logo width
	 */
	public String logoWidthForTheme(String themeName) {
		ThemeProperties themeProperties = ThemeProperties
				.getThemeProperties(themeName);
		return themeProperties.getLogoWidth();
	}

	/**
	 * Determines if the indicated page overrides the default page.
	 * 
	 * @param abstractPage
	 *            The page to test for an overridesDefault property
	 * @return True if the page overrides the default page
	 */
	public boolean overridesDefault(AbstractPage abstractPage) {
		// Unlike the hide flags, a missing page yields false here, so nothing overrides the
		// default page when no page is given.
		return (abstractPage != null) && pageWrapper(abstractPage).getOverridesDefault();
	}

	/**
	 * Get the default Page to use for the Banner
	 * 
	 * @return
	 */
	public Page pageExtraBanner(String spaceKey) {
		// This is the space-wide default banner. The ...ForPage methods below choose per page
		// instead.
		return SpaceWrapper.get(spaceKey).getBanner();
	}

	/**
	 * Get the default Page to use for the Footer
	 * 
	 * @return
	 */
	public Page pageExtraFooter(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getFooter();
	}

	/**
	 * Get the Footer Page for a specified page or blog post
	 * 
	 * @param pageIdAsString
	 * @return
	 */
	public Page pageExtraFooterForPage(String pageIdAsString) {
		// The space is taken from the resolved page, not passed in, so the footer comes from the
		// space that holds the page.
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return SpaceWrapper.get(Confluence.getSpace(abstractPage)).getFooterForPage(abstractPage);
	}

	/**
	 * Get the default Page to use for the Header
	 * 
	 * @return
	 */
	public Page pageExtraHeader(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getHeader();
	}

	/**
	 * Get the Header Page for a specified page or blog post
	 * 
	 * @param pageIdAsString
	 * @return
	 */
	public Page pageExtraHeaderForPage(String pageIdAsString) {
		// The header is chosen the same way as the footer, from the space of the resolved page.
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return SpaceWrapper.get(Confluence.getSpace(abstractPage)).getHeaderForPage(abstractPage);
	}

	/**
	 * Get the default Page to use for the Menu
	 * 
	 * @return
	 */
	public Page pageExtraMenu(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getMenu();
	}

	/**
	 * Get the Menu Page for a specified page or blog post
	 * 
	 * @param pageIdAsString
	 * @return
	 */
	public Page pageExtraMenuForPage(String pageIdAsString) {
		// The menu is chosen the same way as the footer, from the space of the resolved page.
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return SpaceWrapper.get(Confluence.getSpace(abstractPage)).getMenuForPage(abstractPage);
	}

	/**
	 * Retrieves a PageWrapper object corresponding to a specified page or blog
	 * post.
	 * 
	 * @param abstractPage
	 *            A specified page or blog post
	 * @return A PageWrapper object corresponding to the specified page or blog
	 *         post
	 */
	public PageWrapper pageWrapper(AbstractPage abstractPage) {
		// Every page flag and macro list above is read through this wrapper. Each of those methods
		// tests the page for null before calling it.
		return PageWrapper.get(abstractPage);
	}

	/**
	 * Renders a page.
	 * 
	 * @param abstractPage
	 *            The page to render
	 * @return The rendered page
	 */
	public String render(AbstractPage abstractPage) {
		return ThemePress.render(abstractPage);

	}

	/**
	 * Renders a page in the context of the page with the given id.
	 * 
	 * @param abstractPage
	 *            The page to render
	 * @param pageIdAsString
	 *            The id of the page providing the render context
	 * @return The rendered page
	 */
	public String render(AbstractPage abstractPage, String pageIdAsString) {
		return ThemePress.render(abstractPage, pageIdAsString);
	}

	/**
	 * Renders a page in the context of another page.
	 * 
	 * @param abstractPage
	 *            The page to render
	 * @param renderContextPage
	 *            The page providing the render context
	 * @return The rendered page
	 */
	public String render(AbstractPage abstractPage, AbstractPage renderContextPage) {
		return ThemePress.render(abstractPage, renderContextPage);
	}

	/**
	 * Renders a page in the context of another page.
	 * 
	 * @param abstractPage
	 *            The page to render
	 * @param renderContextPage
	 *            The page providing the render context
	 * @param useDraft
	 *            True if the draft version of the page is rendered
	 * @return The rendered page
	 */
	public String render(AbstractPage abstractPage, AbstractPage renderContextPage,
			boolean useDraft) {
		return ThemePress.render(abstractPage, renderContextPage, useDraft);
	}

	/**
	 * Renders a page.
	 * 
	 * @param abstractPage
	 *            The page to render
	 * @param useDraft
	 *            True if the draft version of the page is rendered
	 * @return The rendered page
	 */
	public String render(AbstractPage abstractPage, boolean useDraft) {
		return ThemePress.render(abstractPage, useDraft);
	}

	/**
	 * Renders the page with the given id.
	 * 
	 * @param pageId
	 *            The id of the page to be rendered
	 * @return The rendered page
	 */
	public String render(long pageId) {
		return ThemePress.render(pageId);

	}

	/**
	 * Renders the page with the given id.
	 * 
	 * @param pageId
	 *            The id of the page to be rendered
	 * @param useDraft
	 *            True if the draft version of the page is rendered
	 * @return The rendered page
	 */
	public String render(long pageId, boolean useDraft) {
		return ThemePress.render(pageId, useDraft);
	}

	/**
	 * Render a page given its space key and page title
	 * 
	 * @param spaceKey
	 * @param pageTitle
	 * @return
	 */
	public String render(String spaceKey, String pageTitle) {
		return ThemePress.render(spaceKey, pageTitle);

	}

	/**
	 * Render a page given its space key and page title
	 * 
	 * @param spaceKey
	 * @param pageTitle
	 * @param useDraft
	 * @return
	 */
	public String render(String spaceKey, String pageTitle, boolean useDraft) {
		return ThemePress.render(spaceKey, pageTitle, useDraft);
	}

	/**
	 * Render an Architect page, allowing caching
	 * 
	 * @param aPage
	 * @return
	 */
	public String renderCacheableArchitectPage(Page aPage) {
		return ThemePress.renderCacheableArchitectPage(aPage);
	}

	/**
	 * Renders the excerpt for a page
	 * 
	 * @param abstractPage
	 * @return The rendered excerpt
	 */
	public String renderExcerpt(AbstractPage abstractPage) {
		return ThemePress.getExcerpt(abstractPage);
	}

	/**
	 * Renders the excerpt for a page
	 * 
	 * @param abstractPage
	 * @param useDraft
	 * @return The rendered excerpt
	 */
	public String renderExcerpt(AbstractPage abstractPage, boolean useDraft) {
		return ThemePress.getExcerpt(abstractPage, useDraft);
	}

	/**
	 * Renders a page wrapped in a layout page.
	 * 
	 * @param abstractPage
	 *            This page is rendered and wrapped
	 * @param layoutPage
	 *            Use this layout page to wrap the page
	 * @return The rendered page
	 * @throws Exception
	 */
	public String renderWithLayout(AbstractPage abstractPage, Page layoutPage)
			throws Exception {
		// The checked Exception from ThemePress.renderWithLayout is declared here and reaches the
		// template caller.
		return ThemePress.renderWithLayout(abstractPage, layoutPage);
	}

	/**
	 * Should internal site links have an item in the class name named
	 * "ancestorLink" if the corresponding page is an ancestor?
	 * 
	 * @param aPage
	 *            The page whose theme is considered
	 * @return true if the theme flags ancestor links
	 */
	public boolean shouldFlagAncestorLinks(AbstractPage aPage) {
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(aPage);
		return themeProperties.shouldFlagAncestorLinks();
	}

	/**
	 * Should links outside site open new window?
	 * 
	 * @param aPage
	 *            The page whose theme is considered
	 * @return true if it should open a new window; false otherwise
	 */
	public boolean shouldOpenNewWindowForOutsideLinks(AbstractPage aPage) {
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(aPage);
		return themeProperties.shouldOpenNewWindowForOutsideLinks();
	}

	/**
	 * Get the logo URL override of a space, if the theme allows spaces to
	 * override the logo.
	 * 
	 * @param spaceKey
	 * @return The override logo URL, or null
	 */
	public String spaceOverrideLogoURL(String spaceKey) {
		// Theme properties are chosen by space key, and this is the only getter here that tests
		// them for null. Missing properties and a theme that does not let spaces override the logo
		// both give null, which the caller reads as no override.
		ThemeProperties themeProperties = BravelixThemeSettings
				.getThemeProperties(spaceKey);
		if ((themeProperties != null) && themeProperties.spacesCanOverrideLogo()) {
			return SpaceWrapper.get(spaceKey).getSpaceOverrideLogoURL();
		}
		return null;
	}

	/**
	 * Mark a start timestamp
	 * 
	 * @param aMessage
	 */
	public Calendar startTimestamp(String aMessage) {

		// The returned Calendar is the start mark. Keep it and hand it unchanged to stopTimestamp.
		return ThemePress.startTimestamp(aMessage);

	}

	/**
	 * Stop a timestamp started by startTimestamp
	 * 
	 * @param aMessage
	 * @param start
	 */
	public void stopTimestamp(String aMessage, Calendar start) {
		// start must be the value an earlier startTimestamp call returned.
		ThemePress.stopTimestamp(aMessage, start);
	}

	/**
	 * Get the name of the theme used for a Space
	 * 
	 * @param spaceKey
	 * @return
	 */
	public String themeName(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getThemeName();
	}

	/**
	 * Get the name of the Theme chosen for a Space
	 * 
	 * @param spaceKey
	 * @return
	 */
	public String themeNameSetting(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getThemeNameSetting();
	}

	public void timestamp(String aMessage) {
		ThemePress.timestamp(aMessage);
	}

	/**
	 * Where to place title for all content views
	 * 
	 * @return "full-width", "content", or "hidden"
	 */
	public String titleLocation(String themeName) {
		ThemeProperties themeProperties = ThemeProperties
				.getThemeProperties(themeName);
		return themeProperties.getTitleLocation();
	}
}
