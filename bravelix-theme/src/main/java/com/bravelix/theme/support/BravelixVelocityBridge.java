/*
 * Exposes theme, page, permission, rendering and licensing lookups to Velocity templates as
 * instance methods. Nearly all of them forward their arguments unchanged to a static helper such
 * as Confluence, ThemePress, BravelixThemeSettings, BravelixArchitect or PageSection, and return
 * its result. Many lookups come as overloads that take a page object, a page id as long or string,
 * or a space key, so a template can call with whatever it holds. The only instance state is the
 * license storage manager and the marketplace URI factory. Both must be injected through their
 * setters before the licensing and marketplace methods run.
 */
package com.bravelix.theme.support;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.links.OutgoingLink;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.velocity.htmlsafe.HtmlSafe;
import com.atlassian.upm.license.storage.lib.AtlassianMarketplaceUriFactory;
import com.atlassian.upm.license.storage.lib.PluginLicenseStoragePluginUnresolvedException;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.atlassian.user.User;
import com.bravelix.architect.model.BravelixPageSettings;
import com.bravelix.architect.model.BravelixSpace;
import com.bravelix.architect.model.PageSection;
import com.bravelix.architect.util.BravelixArchitect;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixDate;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.core.util.BravelixString;
import com.bravelix.core.util.BravelixUISupport;
import com.bravelix.designer.model.ThemeUndoStack;
import com.bravelix.seo.util.BravelixSEO;
import com.bravelix.theme.draw.LinearGradientMaker;
import com.bravelix.theme.draw.SpriteMaker;
import com.bravelix.theme.model.PageWrapper;
import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.settings.IconProperties;
import com.bravelix.theme.settings.ThemePlugin;
import com.bravelix.theme.settings.ThemeProperties;
import com.bravelix.theme.util.ThemePress;

import java.awt.Image;
import java.io.IOException;
import java.net.URI;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;

/**
 * Helper methods for velocity templates. These call through to classes in
 * com.bravelix.core.confluence and com.bravelix.theme.
 */
public class BravelixVelocityBridge {
    /**
     * Returns the filename string that SpriteMaker.addHoverToIcon derives from the given icon
     * filename. The rule for the derived name lives in SpriteMaker, so templates get the same name
     * that SpriteMaker itself uses.
     */
    public String addHoverToIcon(String iconFilename) {
        return SpriteMaker.addHoverToIcon(iconFilename);
    }

    public String addPixelString(String pixelString, int pixels) {
        // Adds pixels to a CSS pixel string, for example "10px" plus 5 gives a 15-pixel value. The
        // exact format comes from BravelixUISupport.
        return BravelixUISupport.addPixelString(pixelString, pixels);
    }

    /**
     * Returns the page's age in days as Confluence.ageInDays computes it. daysBetween below counts
     * days between two arbitrary dates through BravelixDate instead.
     */
    public long ageInDays(AbstractPage page) {
        return Confluence.ageInDays(page);
    }

    public boolean alwaysShowEditButtons(String spaceKey) {
        return BravelixThemeSettings.alwaysShowEditButtons(spaceKey);
    }

    /**
     * The two overloads resolve an anchor's title either from a loaded page or from a page id
     * string, so a template that holds only an id does not have to load the page itself.
     */
    public String anchorTitleFor(AbstractPage page, String anchorName) {
        return Confluence.anchorTitleFor(page, anchorName);
    }

    public String anchorTitleFor(String pageIdAsString, String anchorName) {
        return Confluence.anchorTitleFor(pageIdAsString, anchorName);
    }

    /**
     * Unlike canvasWidth, which reads a configured width, this asks
     * ThemePress.availableCanvasWidth for the page's width and may fail with XhtmlException.
     */
    public int availableCanvasWidth(AbstractPage page) throws XhtmlException {
        return ThemePress.availableCanvasWidth(page);
    }

    /**
     * Both overloads read the summary limit for blog listings. The page version uses the settings
     * resolved for that page; the space version works from the space key alone.
     */
    public int blogPostSummaryLimit(AbstractPage page) {
        return BravelixThemeSettings.blogPostSummaryLimit(page);
    }

    public int blogPostSummaryLimit(String spaceKey) {
        return BravelixThemeSettings.blogPostSummaryLimit(spaceKey);
    }

    /**
     * Reads a named boolean from the theme settings resolved for the page. The two overloads below
     * end in the same getSettings(page) lookup, so a key gives the same value whichever form of
     * page reference a template passes.
     */
    public boolean booleanValue(String settingsKey, AbstractPage page) {
        return BravelixThemeSettings.getSettings(page).getBoolean(settingsKey);
    }

    /**
     * Resolves the numeric id with Confluence.getPageOrBlogPost, so the id may name a page or a
     * blog post. If that lookup yields null, the null is handed on to getSettings, and the outcome
     * depends on BravelixThemeSettings.
     */
    public boolean booleanValue(String settingsKey, long pageId) {
        AbstractPage page = Confluence.getPageOrBlogPost(pageId);
        return BravelixThemeSettings.getSettings(page).getBoolean(settingsKey);
    }

    /**
     * Resolves the string id and re-enters the AbstractPage overload instead of repeating its
     * settings lookup.
     */
    public boolean booleanValue(String settingsKey, String pageIdAsString) {
        return booleanValue(settingsKey, Confluence.getPageOrBlogPost(pageIdAsString));
    }

    /**
     * themeName and themeNameSetting call two separate accessors on the space's BravelixSpace
     * record, so a template should not assume they return the same string.
     */
    public String themeName(String spaceKey) {
        return BravelixSpace.get(spaceKey).getThemeName();
    }

    public String themeNameSetting(String spaceKey) {
        return BravelixSpace.get(spaceKey).getThemeNameSetting();
    }

    /**
     * Inverts ExternalDevelopmentModeSettings.cachesEnabled, so templates get true exactly when
     * the development settings turn caching off.
     */
    public boolean cachesDisabled() {
        return !ExternalDevelopmentModeSettings.cachesEnabled();
    }

    /**
     * Each space permission check in this block comes as a Space overload and a space-key
     * overload, and both forward to the Confluence method of the same name. Confluence decides
     * whose permissions are checked and what an unknown key yields.
     */
    public boolean canAdministerSpace(Space space) {
        return Confluence.canAdministerSpace(space);
    }

    public boolean canAdministerSpace(String spaceKey) {
        return Confluence.canAdministerSpace(spaceKey);
    }

    public boolean canAttach(Space space) {
        return Confluence.canAttach(space);
    }

    public boolean canAttach(String aSpaceKey) {
        return Confluence.canAttach(aSpaceKey);
    }

    public boolean canBlog(Space space) {
        return Confluence.canBlog(space);
    }

    public boolean canBlog(String aSpaceKey) {
        return Confluence.canBlog(aSpaceKey);
    }

    public boolean canComment(Space space) {
        return Confluence.canComment(space);
    }

    public boolean canComment(String aSpaceKey) {
        return Confluence.canComment(aSpaceKey);
    }

    /**
     * Site-wide creation rights take no space argument.
     */
    public boolean canCreatePersonalSpace() {
        return Confluence.canCreatePersonalSpace();
    }

    public boolean canCreateSpace() {
        return Confluence.canCreateSpace();
    }

    /**
     * These page-level permission checks take the AbstractPage itself, so templates must pass a
     * loaded page. canEditPage further down is the variant that accepts a page id string instead.
     */
    public boolean canDelete(AbstractPage page) {
        return Confluence.canDelete(page);
    }

    public boolean canDeleteBlogposts(String spaceKey) {
        return Confluence.canDeleteBlogposts(spaceKey);
    }

    public boolean canEdit(AbstractPage page) {
        return Confluence.canEdit(page);
    }

    /**
     * Editing rights for the banner, sections, site menu, space footer, header and menu are
     * decided by BravelixArchitect, not by the Confluence permission helpers used above.
     */
    public boolean canEditBanner(String spaceKey) {
        return BravelixArchitect.canEditBanner(spaceKey);
    }

    public boolean canEditPage(String pageIdAsString) {
        return Confluence.canEditPage(pageIdAsString);
    }

    public boolean canEditSections(AbstractPage page) {
        return BravelixArchitect.canEditSections(page);
    }

    public boolean canEditSiteMenu() {
        return BravelixArchitect.canEditSiteMenu();
    }

    public boolean canEditSpaceFooter(String spaceKey) {
        return BravelixArchitect.canEditSpaceFooter(spaceKey);
    }

    public boolean canEditSpaceHeader(String spaceKey) {
        return BravelixArchitect.canEditSpaceHeader(spaceKey);
    }

    public boolean canEditSpaceMenu(String spaceKey) {
        return BravelixArchitect.canEditSpaceMenu(spaceKey);
    }

    public boolean canExport(AbstractPage abstractPage) {
        return Confluence.canExport(abstractPage);
    }

    public boolean canExportSpace(String spaceKey) {
        return Confluence.canExportSpace(spaceKey);
    }

    /**
     * Draft workflow questions, including hasDraft and draftForUserIsOutOfDate, are answered by
     * ThemePress rather than Confluence.
     */
    public boolean canMergeDraft(AbstractPage abstractPage) {
        return ThemePress.canMergeDraft(abstractPage);
    }

    public boolean canPublish(AbstractPage abstractPage) {
        return ThemePress.canPublish(abstractPage);
    }

    public boolean canRemove(AbstractPage page) {
        return Confluence.canRemove(page);
    }

    public boolean canRestrict(AbstractPage page) {
        return Confluence.canRestrict(page);
    }

    public boolean canUpdateStatus() {
        return Confluence.canUpdateStatus();
    }

    /**
     * Padding and margin come straight from the settings resolved for the page. Unlike canvasWidth
     * below, neither has a page-level override.
     */
    public int canvasPadding(AbstractPage page) throws XhtmlException {
        return BravelixThemeSettings.getSettings(page).getCanvasPadding();
    }

    public int canvasMargin(AbstractPage page) throws XhtmlException {
        return BravelixThemeSettings.getSettings(page).getCanvasMargin();
    }

    public int canvasWidth(AbstractPage page) throws XhtmlException {
        // Of the two lookups in this method, only getBravelixPageSettings declares XhtmlException.
        // BravelixThemeSettings.getSettings(page) is also called from booleanValue, which declares
        // no checked exceptions.
        BravelixThemeSettings settings = BravelixThemeSettings.getSettings(page);
        BravelixPageSettings pageSettings = this.getBravelixPageSettings(page);
        // A page-level canvas width takes priority over the theme's width whenever the page
        // setting is a non-empty string; otherwise the theme value is used. For example, a page
        // setting of "960" gives 960, and an unset page setting falls back to the theme's canvas
        // width. The page value is stored as a string and goes through BravelixNumber.parseInteger,
        // so what a non-numeric page value yields depends on that parser.
        return this.isSet(pageSettings.getCanvasWidth()) ? BravelixNumber
            .parseInteger(pageSettings.getCanvasWidth()) : settings
            .getCanvasWidth();
    }

    /**
     * Takes a ContentEntityObject rather than an AbstractPage, so the view check accepts any
     * Confluence content object, not only pages and blog posts.
     */
    public boolean canView(ContentEntityObject ceo) {
        return ThemePress.canView(ceo);
    }

    public boolean canViewPeopleDirectory() {
        return Confluence.canViewPeopleDirectory();
    }

    public String cleanWhitespace(String aString) {
        return BravelixString.cleanWhitespace(aString);
    }

    public String condenseBreadcrumbs(String breadcrumbs) {
        return ThemePress.condenseBreadcrumbs(breadcrumbs);
    }

    /**
     * Each CSS method in this block takes the page id as a string plus the space key and forwards
     * them to BravelixThemeSettings, which builds the bundle or file list for that page and space.
     * cssBundle also takes a media type and a list of CSS names.
     */
    public String cssBundle(String mediaType, String cssList,
        String pageIdAsString, String spaceKey) {
        return BravelixThemeSettings.cssBundle(mediaType, cssList, pageIdAsString,
            spaceKey);
    }

    public String cssFilesForAllMedia(String pageIdAsString, String spaceKey) {
        return BravelixThemeSettings.cssFilesForAllMedia(pageIdAsString, spaceKey);
    }

    public String cssFilesForPrintMedia(String pageIdAsString, String spaceKey) {
        return BravelixThemeSettings.cssFilesForPrintMedia(pageIdAsString,
            spaceKey);
    }

    public String cssFilesIgnore(String pageIdAsString, String spaceKey) {
        return BravelixThemeSettings.cssFilesIgnore(pageIdAsString, spaceKey);
    }

    /**
     * Arguments are the earlier date first and the later date second. What BravelixDate returns
     * when they are reversed is decided there.
     */
    public long daysBetween(Date previousDate, Date futureDate) {
        return BravelixDate.daysBetween(previousDate, futureDate);
    }

    public String decodeSpecialCharacters(String aString) {
        return BravelixString.decodeSpecialCharacters(aString);
    }

    public boolean displayLabelsAndCommentsWithoutSections(String spaceKey) {
        return BravelixThemeSettings
            .displayLabelsAndCommentsWithoutSections(spaceKey);
    }

    /**
     * Returns the distance between two pages as ThemePress computes it. Both arguments are typed
     * Page, so blog posts cannot be passed.
     */
    public int distanceBetween(Page page1, Page page2) {
        return ThemePress.distanceBetween(page1, page2);
    }

    public boolean doesUserWantFullWidth() {
        return BravelixThemeSettings.doesUserWantFullWidth();
    }

    public boolean draftForUserIsOutOfDate(AbstractPage abstractPage) {
        return ThemePress.draftForUserIsOutOfDate(abstractPage);
    }

    public boolean enablePreloadImages(String spaceKey) {
        return BravelixThemeSettings.enablePreloadImages(spaceKey);
    }

    public String filenameWithoutExtension(String filenameAndExtension) {
        return BravelixFile.nameWithoutExtension(filenameAndExtension);
    }

    /**
     * Although the parameter is named blogPost, both neighbour lookups accept any AbstractPage and
     * return whatever BlogPost Confluence finds in that direction.
     */
    public BlogPost findNextBlogPost(AbstractPage blogPost) {
        return Confluence.findNextBlogPost(blogPost);
    }

    public BlogPost findPreviousBlogPost(AbstractPage blogPost) {
        return Confluence.findPreviousBlogPost(blogPost);
    }

    public String firstNameLastInitial(User aUser) {
        return ThemePress.firstNameLastInitial(aUser);
    }

    public String formatFriendlyDate(Date date) {
        return BravelixDate.formatFriendlyDate(date);
    }

    public List<Page> availableArchitectPages(String pageTitle) {
        return ThemePress.availableArchitectPages(pageTitle);
    }

    /**
     * Returns what Confluence.getAllGlobalSpaces gives without any filtering here, so every global
     * space is offered as a site master candidate.
     */
    public List<Space> getAvailableSiteMasterSpaces() {
        return Confluence.getAllGlobalSpaces();
    }

    /**
     * Reads the background colour from the settings object for the space. The other colour
     * getters, such as getDarkColor, call static BravelixThemeSettings methods instead, though all
     * of them take only a space key.
     */
    public String getBackgroundColor(String spaceKey) {
        return BravelixThemeSettings.getSettings(spaceKey).getBackgroundColor();
    }

    public Map<Attachment, Attachment> getAttachmentsAndHistoricalVersions(
        AbstractPage abstractPage) {
        return ThemePress.getAttachmentsAndHistoricalVersions(abstractPage);
    }

    public String getBaseUrl() {
        return Confluence.getBaseUrl();
    }

    public List<String> getThemeNames() {
        return BravelixThemeSettings.getThemeNames();
    }

    public ThemeProperties getBravelixProperties(String spaceKey) {
        return BravelixThemeSettings.getBravelixProperties(spaceKey);
    }

    public String getBrowserCacheTweaker() {
        return BravelixThemeSettings.getBrowserCacheTweaker();
    }

    public List<Page> getChildren(Page page) {
        return ThemePress.getChildren(page);
    }

    @HtmlSafe
    public String getColumnSizesJSON(AbstractPage page) {
        return BravelixThemeSettings.getColumnSizesJSON(page);
    }

    @HtmlSafe
    public String getContextPath() {
        return Confluence.getContextPath();
    }

    /**
     * Returns the page that Confluence.getCurrent gives for the argument. It pairs with
     * isHistorical, getNextVersion and getPreviousVersion when templates move between versions.
     */
    public AbstractPage getCurrent(AbstractPage abstractPage) {
        return Confluence.getCurrent(abstractPage);
    }

    public String getDarkColor(String spaceKey) {
        return BravelixThemeSettings.getDarkColor(spaceKey);
    }

    public String getDarkGrayColor(String spaceKey) {
        return BravelixThemeSettings.getDarkGrayColor(spaceKey);
    }

    /**
     * Default master pages come from PageSection by space key, with separate lookups for blog
     * posts and ordinary pages. getMaster, by contrast, asks the section for one particular page.
     */
    public Page getDefaultBlogMaster(String spaceKey) {
        return PageSection.getDefaultBlogMaster(spaceKey);
    }

    public Page getDefaultMaster(String spaceKey) {
        return PageSection.getDefaultMaster(spaceKey);
    }

    /**
     * The servlet URLs and parse file locations are read from static ThemeResourceServlet methods.
     * getParseFileLocation takes no argument, while parseFileLocation takes a module key.
     */
    public String getDirectURL() {
        return ThemeResourceServlet.directURL();
    }

    public String getDomainName() {
        return Confluence.getDomainName();
    }

    public String getFileSeparator() {
        return BravelixFile.separator();
    }

    public String getFontsComId(String spaceKey) {
        return BravelixThemeSettings.getFontsComId(spaceKey);
    }

    /**
     * Declared static, like getSiteMasterSpace and getSiteMasterSpaceKey, so Java code can call it
     * without an instance. Templates still reach it through the bridge object.
     */
    public static String getArchitectSpaceKey(AbstractPage page,
        String architectPageTitle) {
        return BravelixThemeSettings.getArchitectSpaceKey(page,
            architectPageTitle);
    }

    public String getGoogleAnalyticsID(String spaceKey) {
        return BravelixThemeSettings.getSettings(spaceKey).getGoogleAnalyticsID();
    }

    public String getHideToolbarGroupNames() {
        return BravelixThemeSettings.hideToolbarGroupNames();
    }

    public String getHomePageCrumbTitle() {
        return ThemePress.getHomePageCrumbTitle();
    }

    public Attachment getImageAttachment(AbstractPage page, String imageName) {
        return Confluence.getImageAttachment(page, imageName);
    }

    public List<OutgoingLink> getIncomingLinks(AbstractPage abstractPage) {
        return Confluence.getIncomingLinks(abstractPage);
    }

    /**
     * The choice depends only on Confluence.isBlog: a blog post looks up ".bravelix.blog.layout",
     * and any other content looks up ".bravelix.layout". In both cases
     * BravelixThemeSettings.getArchitectPage resolves the title against the given page, and
     * renderWithLayout accepts the result.
     */
    public Page getLayout(AbstractPage abstractPage) {
        // Blogs use a separate layout architect page
        return Confluence.isBlog(abstractPage) ? BravelixThemeSettings
            .getArchitectPage(abstractPage, ".bravelix.blog.layout")
            : BravelixThemeSettings.getArchitectPage(abstractPage,
                ".bravelix.layout");
    }

    public String getLightColor(String spaceKey) {
        return BravelixThemeSettings.getLightColor(spaceKey);
    }

    public String getLightGrayColor(String spaceKey) {
        return BravelixThemeSettings.getLightGrayColor(spaceKey);
    }

    public String getLogo(String spaceKey) {
        return BravelixThemeSettings.getSettings(spaceKey).getLogo();
    }

    public String getLogoFromTheme(String spaceKey) {
        return BravelixThemeSettings.getLogoFromTheme(spaceKey);
    }

    public String getLogoTargetSpace(String spaceKey) {
        return BravelixThemeSettings.getLogoTargetSpace(spaceKey);
    }

    /**
     * Returns the injected factory, which is null until setMarketplaceUriFactory runs. All four
     * marketplace URL methods below go through this getter.
     */
    public AtlassianMarketplaceUriFactory getMarketplaceUriFactory() {
        return marketplaceUriFactory;
    }

    /**
     * This method and many of the page checks below call PageSection.forPageFromCache, so they all
     * work from whatever section object that call returns for the page.
     */
    public Page getMaster(AbstractPage abstractPage) throws XhtmlException {
        return PageSection.forPageFromCache(abstractPage).getMaster();
    }

    public int getMaxBreadcrumbsBeforeCollapse(String spaceKey) {
        return BravelixThemeSettings.getMaxBreadcrumbsBeforeCollapse(spaceKey);
    }

    public String getMediumColor(String spaceKey) {
        return BravelixThemeSettings.getMediumColor(spaceKey);
    }

    public String getMediumGrayColor(String spaceKey) {
        return BravelixThemeSettings.getMediumGrayColor(spaceKey);
    }

    public String getMetaDescription(String pageIdAsString) {
        return BravelixSEO.getMetaDescription(pageIdAsString);
    }

    public int getMonth() {
        return BravelixDate.getMonth();
    }

    /**
     * Next versions come from Confluence, while getPreviousVersion asks ThemePress, so the two
     * directions are answered by different helpers.
     */
    public AbstractPage getNextVersion(AbstractPage page) {
        return Confluence.getNextVersion(page);
    }

    public Page getPage(String spaceKey, String pageTitle) {
        return Confluence.getPage(spaceKey, pageTitle);
    }

    public List<Page> getPageAncestors(Page page) {
        return Confluence.getAncestors(page);
    }

    public String getPageColumnSizesJSON(String pageIdAsString) {
        return BravelixThemeSettings
            .getPageColumnSizesJSON(pageIdAsString);
    }

    public String getPageNumber(AbstractPage abstractPage) {
        return ThemePress.getPageNumber(abstractPage);
    }

    public AbstractPage getPageOrBlogPost(String pageIdAsString) {
        return Confluence.getPageOrBlogPost(pageIdAsString);
    }

    /**
     * Three overloads build a page URL from a page object, a long id or a string id. The two
     * getPageURLWithParameters overloads also append a parameter string, whose format Confluence
     * defines.
     */
    public String getPageURL(AbstractPage abstractPage) {
        return Confluence.getPageURL(abstractPage);
    }

    public String getPageURL(long pageId) {
        return Confluence.getPageURL(pageId);
    }

    public String getPageURL(String pageIdAsString) {
        return Confluence.getPageURL(pageIdAsString);
    }

    public String getPageURLWithParameters(AbstractPage abstractPage,
        String parameters) {
        return Confluence.getPageURLWithParameters(abstractPage, parameters);
    }

    public String getPageURLWithParameters(long pageId, String parameters) {
        return Confluence.getPageURLWithParameters(pageId, parameters);
    }

    public String getParseFileLocation() {
        return ThemeResourceServlet.getParseFileLocation();
    }

    public List<Page> getPermittedChildren(Page page) {
        return Confluence.getPermittedChildren(page);
    }

    /**
     * Sorts the list from ThemePlugin in place with String.CASE_INSENSITIVE_ORDER; for example,
     * [beta, Alpha, gamma] becomes [Alpha, beta, gamma]. Because the sort is in place, the list
     * must be modifiable, otherwise Collections.sort throws UnsupportedOperationException.
     * getThemeNames returns its list unsorted.
     */
    public List<String> getPluginThemeNames() {
        List<String> themeNames = ThemePlugin.getPluginThemeNames();
        Collections.sort(themeNames, String.CASE_INSENSITIVE_ORDER);
        return themeNames;
    }

    /**
     * Reads through getThirdPartyPluginLicenseStorageManager, so the manager must have been set
     * first. An unresolved license storage plugin reaches the caller as
     * PluginLicenseStoragePluginUnresolvedException.
     */
    public URI getPluginManagerUri()
        throws PluginLicenseStoragePluginUnresolvedException {
        return getThirdPartyPluginLicenseStorageManager()
            .getPluginManagementUri();
    }

    public AbstractPage getPreviousVersion(AbstractPage abstractPage) {
        return ThemePress.getPreviousVersion(abstractPage);
    }

    public String getPrimaryColor(String spaceKey) {
        return BravelixThemeSettings.getPrimaryColor(spaceKey);
    }

    public String getRedirectURL(String pageIdAsString) {
        return ThemePress.getRedirectURL(pageIdAsString);
    }

    public String getRenderURL() {
        return ThemeResourceServlet.renderURL();
    }

    public String getSecondaryColor(String spaceKey) {
        return BravelixThemeSettings.getSecondaryColor(spaceKey);
    }

    /**
     * Returns the request that Confluence.getServletRequest supplies, which lets templates read
     * request data that the bridge does not wrap.
     */
    public HttpServletRequest getServletRequest() {
        return Confluence.getServletRequest();
    }

    public boolean getShowSiteLandingPageBreadcrumb(String spaceKey) {
        return BravelixThemeSettings.getShowSiteLandingPageBreadcrumb(spaceKey);
    }

    public String getSiteHomeSpaceKey() {
        return Confluence.getSiteHomeSpaceKey();
    }

    public String getSiteHomeUrl() {
        return Confluence.getSiteHomeUrl();
    }

    public static Space getSiteMasterSpace() {
        return BravelixThemeSettings.getSiteMasterSpace();
    }

    public static String getSiteMasterSpaceKey() {
        return BravelixThemeSettings.getSiteMasterSpaceKey();
    }

    @HtmlSafe
    public String getSiteTitle() {
        return Confluence.getSiteTitle();
    }

    public List<String> getSizes() {
        return BravelixThemeSettings.getSizes();
    }

    public Space getSpace(AbstractPage page) {
        return Confluence.getSpace(page);
    }

    public Space getSpace(String spaceKey) {
        return Confluence.getSpace(spaceKey);
    }

    public Page getSpaceHomePage(String spaceKey) {
        return Confluence.getSpaceHomePage(spaceKey);
    }

    public String getTertiaryColor(String spaceKey) {
        return BravelixThemeSettings.getTertiaryColor(spaceKey);
    }

    public String getThemeResourcePath() {
        return ThemePress.getThemeResourcePath();
    }

    public ThirdPartyPluginLicenseStorageManager getThirdPartyPluginLicenseStorageManager() {
        return this.thirdPartyPluginLicenseStorageManager;
    }

    /**
     * Returns the current wall-clock time in milliseconds since the epoch, read anew on each call,
     * the same value System.currentTimeMillis gives.
     */
    public long getTimestamp() {
        return new java.util.Date().getTime();
    }

    /**
     * The overloads with a useDraft flag let ThemePress choose between draft and published text.
     * getTitleUnadorned calls a separate ThemePress method, and Space and SpaceDescription titles
     * come from Confluence.
     */
    public String getTitle(AbstractPage abstractPage) {
        return ThemePress.getTitle(abstractPage);
    }

    public String getTitle(AbstractPage abstractPage, boolean useDraft) {
        return ThemePress.getTitle(abstractPage, useDraft);
    }

    public String getTitle(Space aSpace) {
        return Confluence.getTitle(aSpace);
    }

    public String getTitle(SpaceDescription spaceDescription) {
        return Confluence.getTitle(spaceDescription);
    }

    public String getTitleUnadorned(AbstractPage abstractPage) {
        return ThemePress.getTitleUnadorned(abstractPage);
    }

    public String getTitleUnadorned(AbstractPage abstractPage, boolean useDraft) {
        return ThemePress.getTitleUnadorned(abstractPage, useDraft);
    }

    public String getTypeKitId(String spaceKey) {
        return BravelixThemeSettings.getTypeKitId(spaceKey);
    }

    public User getUser(String username) {
        return Confluence.getUser(username);
    }

    public TimeZone getUserTimeZone() {
        return Confluence.getUserTimeZone();
    }

    /**
     * getVersion and getZenVersion both call ThemePress.getZenVersion, so they return the same
     * string.
     */
    public String getVersion() {
        return ThemePress.getZenVersion();
    }

    public String getWhiteColor(String spaceKey) {
        return BravelixThemeSettings.getWhiteColor(spaceKey);
    }

    public String getWindowTitle(String pageIdAsString) {
        return BravelixSEO.getWindowTitle(pageIdAsString);
    }

    public int getYear() {
        return BravelixDate.getYear();
    }

    /**
     * canvasWidth fetches its page settings through this method, while shouldShowBreadcrumbs calls
     * BravelixArchitect.getBravelixPageSettings directly, so both read the same page settings.
     */
    public BravelixPageSettings getBravelixPageSettings(AbstractPage aPage)
        throws XhtmlException {
        return BravelixArchitect.getBravelixPageSettings(aPage);
    }

    /**
     * Returns the settings object itself, the same one that many methods here query for single
     * values such as padding or booleans.
     */
    public BravelixThemeSettings getZenSettings(AbstractPage aPage)
        throws XhtmlException {
        return BravelixThemeSettings.getSettings(aPage);
    }

    /**
     * The three overloads choose which settings to read: the default settings with no argument,
     * the settings resolved for a page, or those for a space key.
     */
    @HtmlSafe
    public String getZenSizesJSON() {
        return BravelixThemeSettings.getDefaultSettings().getZenSizesJSON();
    }

    @HtmlSafe
    public String getZenSizesJSON(AbstractPage aPage) {
        return BravelixThemeSettings.getSettings(aPage).getZenSizesJSON();
    }

    @HtmlSafe
    public String getZenSizesJSON(String spaceKey) {
        return BravelixThemeSettings.getSettings(spaceKey).getZenSizesJSON();
    }

    public String getZenVersion() {
        return ThemePress.getZenVersion();
    }

    /**
     * The gradient, image, watermark and icon name methods all turn the space key into a theme
     * with BravelixThemeSettings.getTheme, then ask ThemePlugin or SpriteMaker about that theme,
     * so spaces on the same theme get the same lists.
     */
    public List<String> gradientNames(String spaceKey) {
        return ThemePlugin.getGradientNames(BravelixThemeSettings
            .getTheme(spaceKey));
    }

    /**
     * Loading gradients can fail with IOException or JSONException, and either one reaches the
     * template unchanged.
     */
    public Map<String, LinearGradientMaker> gradients(String spaceKey)
        throws IOException, JSONException {
        return ThemePlugin.getGradients(BravelixThemeSettings.getTheme(spaceKey));
    }

    public boolean hasDraft(AbstractPage abstractPage) {
        return ThemePress.hasDraft(abstractPage);
    }

    public boolean hasLabel(AbstractPage abstractPage, String aLabel) {
        return Confluence.hasLabel(abstractPage, aLabel);
    }

    public boolean hasLabels(AbstractPage abstractPage) {
        return Confluence.hasLabels(abstractPage);
    }

    public boolean hasLabels(AbstractPage abstractPage, List<String> labels) {
        return Confluence.hasLabels(abstractPage, labels);
    }

    public boolean hasLeftColumnContents(AbstractPage abstractPage)
        throws XhtmlException, XMLStreamException {
        return PageSection.forPageFromCache(abstractPage)
            .hasLeftColumnContents();
    }

    public boolean hasLogo(String spaceKey) {
        return ThemePress.hasLogo(spaceKey);
    }

    public boolean hasPermittedChildren(Page page) {
        return Confluence.hasPermittedChildren(page);
    }

    /**
     * True exactly when personalSpace finds a space for the user, that is, when
     * SpaceManager.getPersonalSpace returns non-null.
     */
    public boolean hasPersonalSpace(User aUser) {
        return personalSpace(aUser) != null;
    }

    /**
     * Undo and redo state is looked up per theme name through ThemeUndoStack.getUndoStack, so
     * hasUndo and hasRedo for the same name ask the stack returned for that name.
     */
    public boolean hasRedo(String themeName) {
        return ThemeUndoStack.getUndoStack(themeName).hasRedo();
    }

    public boolean hasRestrictions(Page page) {
        return Confluence.hasRestrictions(page);
    }

    public boolean hasRightColumnContents(AbstractPage abstractPage)
        throws XhtmlException, XMLStreamException {
        return PageSection.forPageFromCache(abstractPage)
            .hasRightColumnContents();
    }

    public boolean hasUndo(String themeName) {
        return ThemeUndoStack.getUndoStack(themeName).hasUndo();
    }

    public boolean hideCommentsForAnonymous(AbstractPage abstractPage) {
        return BravelixThemeSettings.hideCommentsForAnonymous(abstractPage);
    }

    public boolean hideLabelsForAnonymous(AbstractPage abstractPage) {
        return BravelixThemeSettings.hideLabelsForAnonymous(abstractPage);
    }

    public String hideToolbarElements(String spaceKey) {
        return BravelixThemeSettings.hideToolbarElements(spaceKey);
    }

    public String hideToolbarElementsForAnonymousUsers(String spaceKey) {
        return BravelixThemeSettings
            .hideToolbarElementsForAnonymousUsers(spaceKey);
    }

    public boolean hideToolbarFromUser() {
        return BravelixThemeSettings.hideToolbarFromUser();
    }

    public String i18nSafe(String key) {
        return BravelixString.i18nSafe(key);
    }

    public List<String> iconNames(String spaceKey) throws IOException {
        return SpriteMaker.iconNames(BravelixThemeSettings.getTheme(spaceKey));
    }

    public String iconPropertiesJSON(String themeName) throws JSONException {
        return IconProperties.forTheme(themeName).getIconProperties();
    }

    /**
     * iconX and iconY take the same theme name, icon filename and icon size, and both ask
     * SpriteMaker. A template placing one icon should pass identical values to each.
     */
    public int iconX(String themeName, String iconFilename, int iconSize) {
        return SpriteMaker.iconX(themeName, iconFilename, iconSize);
    }

    public int iconY(String themeName, String iconFilename, int iconSize) {
        return SpriteMaker.iconY(themeName, iconFilename, iconSize);
    }

    public List<String> imageNames(String spaceKey) {
        return ThemePlugin.getImageNames(BravelixThemeSettings.getTheme(spaceKey));
    }

    public Map<String, Image> images(String spaceKey) {
        return ThemePlugin.getImages(BravelixThemeSettings.getTheme(spaceKey));
    }

    /**
     * The banner, footer, header, master, menu, space content and space layout checks are answered
     * by the page's PageSection. isArchitectPage and isLayoutPage ask ThemePress instead.
     */
    public boolean isBannerPage(AbstractPage abstractPage) {
        return PageSection.forPageFromCache(abstractPage).isBannerPage();
    }

    public boolean isAnonymousUser() {
        return Confluence.isAnonymousUser();
    }

    public boolean isBlog(String pageIdAsString) {
        return Confluence.isBlog(pageIdAsString);
    }

    public boolean isBrowserReload() {
        return Confluence.isBrowserReload();
    }

    public boolean isConfluenceAdministrator() {
        return Confluence.isConfluenceAdministrator();
    }

    public boolean isConfluenceVersionAtLeast(String versionString) {
        return Confluence.isConfluenceVersionAtLeast(versionString);
    }

    public boolean isDeveloperMode() {
        return ExternalDevelopmentMode.isDeveloperMode();
    }

    /**
     * The no-argument form calls a separate global method, and the space-key form asks per space.
     * The page form below first maps the page to its space key with Confluence.getSpaceKey, so a
     * page always gets its space's setting.
     */
    public boolean isDraftsDisabled() {
        return BravelixThemeSettings.isDraftsDisabled();
    }

    public boolean isDraftsDisabled(String spaceKey) {
        return BravelixThemeSettings.isDraftsDisabled(spaceKey);
    }

    public boolean isDraftsDisabled(AbstractPage abstractPage) {
        return BravelixThemeSettings.isDraftsDisabled(Confluence
            .getSpaceKey(abstractPage));
    }

    public boolean isDraftSharingEnabled(String spaceKey) {
        return BravelixThemeSettings.isDraftSharingEnabled(spaceKey);
    }

    /**
     * As with isDraftsDisabled, the page overload resolves the space key first and then delegates
     * to the space-key check.
     */
    public boolean isDraftSharingEnabled(AbstractPage abstractPage) {
        return BravelixThemeSettings.isDraftSharingEnabled(Confluence
            .getSpaceKey(abstractPage));
    }

    public boolean isFavorite(AbstractPage abstractPage) {
        return Confluence.isFavorite(abstractPage);
    }

    public boolean isFooterPage(AbstractPage abstractPage) {
        return PageSection.forPageFromCache(abstractPage).isFooterPage();
    }

    public boolean isArchitectPage(AbstractPage abstractPage) {
        return ThemePress.isArchitectPage(abstractPage);
    }

    public boolean isLayoutPage(AbstractPage abstractPage) {
        return ThemePress.isLayoutPage(abstractPage);
    }

    public boolean isHeaderPage(AbstractPage abstractPage) {
        return PageSection.forPageFromCache(abstractPage).isHeaderPage();
    }

    public boolean isHistorical(AbstractPage abstractPage) {
        return Confluence.isHistorical(abstractPage);
    }

    public boolean isHomePage(Page page) {
        return Confluence.isHomePage(page);
    }

    public boolean isMaster(AbstractPage abstractPage) {
        return PageSection.forPageFromCache(abstractPage).isMaster();
    }

    public boolean isMenuPage(AbstractPage abstractPage) {
        return PageSection.forPageFromCache(abstractPage).isMenuPage();
    }

    public boolean isMobile() {
        return Confluence.isMobile();
    }

    public boolean isNotificationsEnabled() {
        return Confluence.isNotificationsEnabled();
    }

    public boolean isOverridingSpaceMaster(AbstractPage abstractPage)
        throws XhtmlException {
        return PageSection.forPageFromCache(abstractPage)
            .isOverridingSpaceMaster();
    }

    /**
     * Returns PageWrapper.get for the page. hasLayers below uses the same wrapper to look for
     * layer macros.
     */
    public PageWrapper pageWrapper(AbstractPage abstractPage) {
        return PageWrapper.get(abstractPage);
    }

    public boolean isOwnMaster(AbstractPage abstractPage) throws XhtmlException {
        return BravelixArchitect.isOwnMaster(abstractPage);
    }

    public boolean isPage(String pageIdAsString) {
        return Confluence.isPage(pageIdAsString);
    }

    /**
     * The name seen by templates differs from the ThemePress method it calls,
     * isPerformanceOptimized.
     */
    public boolean isPerformanceOptimizationOn() {
        return ThemePress.isPerformanceOptimized();
    }

    public boolean isPluginResponsibleForPageRendering(
        AbstractPage abstractPage) {
        return ThemePress.isPluginResponsibleForPageRendering(abstractPage);
    }

    public boolean isProfilingOn() {
        return ThemePress.isProfilingOn();
    }

    public boolean isQuickSearchSpaceOnly() {
        return BravelixThemeSettings.isQuickSearchSpaceOnly();
    }

    public boolean isQuickSearchSpaceOnly(String spaceKey) {
        return BravelixThemeSettings.isQuickSearchSpaceOnly(spaceKey);
    }

    /**
     * Delegates to BravelixString.isSet. canvasWidth relies on it to decide whether a page-level
     * width is present.
     */
    public boolean isSet(String aString) {
        return BravelixString.isSet(aString);
    }

    public boolean isSiteHomeSpace(AbstractPage abstractPage) {
        return Confluence.isSiteHomeSpace(abstractPage);
    }

    public boolean isSiteHomeSpace(Space aSpace) {
        return Confluence.isSiteHomeSpace(aSpace);
    }

    public boolean isSiteHomeSpace(String spaceKey) {
        return Confluence.isSiteHomeSpace(spaceKey);
    }

    public boolean isSiteMenu(AbstractPage page) {
        return BravelixArchitect.isSiteMenu(page);
    }

    public boolean isSpaceContent(AbstractPage abstractPage) {
        return PageSection.forPageFromCache(abstractPage).isSpaceContent();
    }

    public boolean isSpaceLayout(AbstractPage abstractPage) {
        return PageSection.forPageFromCache(abstractPage).isSpaceLayout();
    }

    public boolean isSpaceMasterAvailable(AbstractPage abstractPage)
        throws XhtmlException {
        return PageSection.forPageFromCache(abstractPage)
            .isSpaceMasterAvailable();
    }

    /**
     * Asks the injected license storage manager, so setThirdPartyPluginLicenseStorageManager must
     * have run before templates call this.
     */
    public boolean isUPMLicensingAware() {
        return getThirdPartyPluginLicenseStorageManager()
            .isUpmLicensingAware();
    }

    public boolean isUsingTheme(String spaceKey, String themeName) {
        return BravelixThemeSettings.isUsingTheme(spaceKey, themeName);
    }

    public boolean isUsingDefaultTheme(String spaceKey) {
        // The && short-circuits, so BravelixSpace.get is only consulted for spaces that ThemePress
        // reports as Bravelix spaces. Any other space gives false without that lookup.
        return ThemePress.isBravelix(spaceKey) &&
            BravelixSpace.get(spaceKey).isUsingDefaultTheme();
    }

    public boolean isUsingSiteMenu(String spaceKey) {
        return BravelixThemeSettings.isUsingSiteMenu(spaceKey);
    }

    public boolean isUsingAdhocWorkflows(String spaceKey) {
        return ThemePress.isUsingAdhocWorkflows(spaceKey);
    }

    public boolean isWatching(AbstractPage abstractPage) {
        return Confluence.isWatching(abstractPage);
    }

    public boolean isWatching(String spaceKey) {
        return Confluence.isWatching(spaceKey);
    }

    public boolean isWatchingAncestors(Page page) {
        return ThemePress.isWatchingAncestors(page);
    }

    public boolean isWatchingPageTree(Page page) {
        return ThemePress.isWatchingPageTree(page);
    }

    public boolean isBravelix(String spaceKey) {
        return ThemePress.isBravelix(spaceKey);
    }

    /**
     * Because of the null check, an id for which getPageOrBlogPost returns null gives false
     * instead of passing null to PageWrapper.get.
     */
    public boolean hasLayers(String pageIdAsString) {
        AbstractPage page = Confluence.getPageOrBlogPost(pageIdAsString);
        return (page != null) ? PageWrapper.get(page).hasLayerMacros() : false;
    }

    /**
     * Passes the flag unchanged to the page's PageSection, which takes it into account in its
     * answer.
     */
    public boolean hasPageSections(AbstractPage abstractPage,
        boolean isViewingAdhocPublicVersion) throws XhtmlException {
        return PageSection.forPageFromCache(abstractPage).hasPageSections(
            isViewingAdhocPublicVersion);
    }

    public boolean isZenVersionAtLeast(String versionString) {
        // Delegates to the Bravelix version check, so the "Zen" and "Bravelix" names refer to the same
        // version here.
        return ThemePress.isBravelixVersionAtLeast(versionString);
    }

    /**
     * As with the CSS methods, the JavaScript bundle and file lists are built by
     * BravelixThemeSettings from the page id string and the space key.
     */
    public String javascriptBundle(String javascriptList, String pageIdAsString,
        String spaceKey) {
        return BravelixThemeSettings.javascriptBundle(javascriptList,
            pageIdAsString, spaceKey);
    }

    public String javascriptFiles(String pageIdAsString, String spaceKey) {
        return BravelixThemeSettings.javascriptFiles(pageIdAsString, spaceKey);
    }

    public String javascriptFilesIgnore(String pageIdAsString, String spaceKey) {
        return BravelixThemeSettings.javascriptFilesIgnore(pageIdAsString,
            spaceKey);
    }

    public String landingSpaceKey(String spaceKey) {
        return BravelixThemeSettings.landingSpaceKey(spaceKey);
    }

    public String logoForTheme(String themeName) {
        // Reads the "bravelixLogo" entry of the named theme's properties. Unlike getLogo, it ignores
        // any space-specific logo setting.
        return BravelixThemeSettings.getThemeProperties(themeName).get(
            "bravelixLogo");
    }

    /**
     * Each of the four marketplace URL methods asks the factory whether its action applies and
     * returns null when it does not, so templates must check for null before using the link. When
     * the action applies, the factory receives a return URI built from returnPath.
     */
    public URI marketplaceBuyUrl(String returnPath)
        throws PluginLicenseStoragePluginUnresolvedException {
        return getMarketplaceUriFactory().isPluginBuyable() ? getMarketplaceUriFactory()
            .getBuyPluginUri(marketplaceReturnUri(returnPath)) : null;
    }

    public URI marketplaceRenewUrl(String returnPath)
        throws PluginLicenseStoragePluginUnresolvedException {
        return getMarketplaceUriFactory().isPluginRenewable() ? getMarketplaceUriFactory()
            .getRenewPluginUri(marketplaceReturnUri(returnPath)) : null;
    }

    /**
     * Appends returnPath to Confluence's base URL with no separator added, so for base URL B the
     * path "/plugins" gives B followed by "/plugins". Text that is not a valid URI makes
     * URI.create throw IllegalArgumentException. The method is protected, so subclasses can change
     * how the return address is formed.
     */
    protected URI marketplaceReturnUri(String returnPath) {
        return URI.create(Confluence.getBaseUrl() + returnPath);
    }

    public URI marketplaceTryUrl(String returnPath)
        throws PluginLicenseStoragePluginUnresolvedException {
        return getMarketplaceUriFactory().isPluginTryable() ? getMarketplaceUriFactory()
            .getTryPluginUri(marketplaceReturnUri(returnPath)) : null;
    }

    public URI marketplaceUpgradeUrl(String returnPath)
        throws PluginLicenseStoragePluginUnresolvedException {
        return getMarketplaceUriFactory().isPluginUpgradable() ? getMarketplaceUriFactory()
            .getUpgradePluginUri(marketplaceReturnUri(returnPath)) : null;
    }

    public AbstractPage masterFor(AbstractPage abstractPage)
        throws XhtmlException {
        return PageSection.forPageFromCache(abstractPage).masterFor();
    }

    /**
     * Reads the watcher notification default from the settings object for the space.
     */
    public boolean notifyWatchersOffByDefault(String spaceKey) {
        return BravelixThemeSettings.getSettings(spaceKey)
            .notifyWatchersOffByDefault();
    }

    public Page pageExtraBanner(String spaceKey) {
        // Banner, footer, header and menu pages are all looked up on the space's BravelixSpace
        // record, not through the Architect page titles used by getLayout.
        return BravelixSpace.get(spaceKey).getBanner();
    }

    public Page pageExtraFooter(String spaceKey) {
        return BravelixSpace.get(spaceKey).getFooter();
    }

    public Page pageExtraHeader(String spaceKey) {
        return BravelixSpace.get(spaceKey).getHeader();
    }

    public Page pageExtraMenu(String spaceKey) {
        return BravelixSpace.get(spaceKey).getMenu();
    }

    public String parseFileLocation(String moduleKey) {
        return ThemeResourceServlet.parseFileLocation(moduleKey);
    }

    /**
     * Goes to Confluence's SpaceManager directly rather than through a Confluence helper method.
     * hasPersonalSpace treats a null result as no personal space.
     */
    public Space personalSpace(User aUser) {
        return Confluence.getSpaceManager().getPersonalSpace(aUser);
    }

    /**
     * Returns a raw List, so templates receive whatever element type BravelixThemeSettings puts in
     * it.
     */
    public List preloadImages(String spaceKey) {
        return BravelixThemeSettings.preloadImages(spaceKey);
    }

    /**
     * Any Exception from reading the theme file is caught and turned into an empty string, so a
     * template cannot tell a missing or unreadable file from an empty one. Errors are not caught.
     */
    public String readThemeFile(String spaceKey, String subDirectory,
        String filename) {
        try {
            return BravelixThemeSettings.readThemeFile(spaceKey, subDirectory,
                filename);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * All nine render overloads forward to ThemePress.render. They differ only in how the page is
     * named (object, long id, or space key plus title), in an optional render context page or id
     * string, and in an optional useDraft flag.
     */
    public String render(AbstractPage page) {
        return ThemePress.render(page);
    }

    public String render(AbstractPage page, String pageIdAsString) {
        return ThemePress.render(page, pageIdAsString);
    }

    public String render(AbstractPage page, AbstractPage renderContextPage) {
        return ThemePress.render(page, renderContextPage);
    }

    public String render(AbstractPage page, AbstractPage renderContextPage, boolean useDraft) {
        return ThemePress.render(page, renderContextPage, useDraft);
    }

    public String render(AbstractPage page, boolean useDraft) {
        return ThemePress.render(page, useDraft);
    }

    public String render(long pageId) {
        return ThemePress.render(pageId);
    }

    public String render(long pageId, boolean useDraft) {
        return ThemePress.render(pageId, useDraft);
    }

    public String render(String spaceKey, String pageTitle) {
        return ThemePress.render(spaceKey, pageTitle);
    }

    public String render(String spaceKey, String pageTitle, boolean useDraft) {
        return ThemePress.render(spaceKey, pageTitle, useDraft);
    }

    /**
     * Column rendering goes through the page's PageSection, with the column chosen by name and the
     * draft flag passed on.
     */
    public String renderColumn(AbstractPage abstractPage, String namedColumn,
        boolean useDraft) throws XhtmlException,
        XMLStreamException {
        return PageSection.forPageFromCache(abstractPage).renderColumn(namedColumn,
            useDraft);
    }

    /**
     * The renderExcerpt name seen by templates maps onto ThemePress.getExcerpt, with or without a
     * draft flag.
     */
    public String renderExcerpt(AbstractPage page) {
        return ThemePress.getExcerpt(page);
    }

    public String renderExcerpt(AbstractPage page, boolean useDraft) {
        return ThemePress.getExcerpt(page, useDraft);
    }

    public String renderMainColumnExtras(AbstractPage abstractPage,
        String position) throws XhtmlException, XMLStreamException {
        return PageSection.forPageFromCache(abstractPage)
            .renderMainColumnExtras(position);
    }

    public String renderWithThemeSettings(String filePathName,
        AbstractPage page, String spaceKey) throws IOException {
        return BravelixThemeSettings.renderWithThemeSettings(filePathName,
            page, spaceKey);
    }

    /**
     * Renders the page inside the given layout page. getLayout returns such a layout page for a
     * given page.
     */
    public String renderWithLayout(AbstractPage abstractPage,
        Page layoutPage) throws XhtmlException, XMLStreamException {
        return ThemePress.renderWithLayout(abstractPage, layoutPage);
    }

    public String renderBravelixMenu(AbstractPage abstractPage,
        String pageIdAsString) throws XMLStreamException, XhtmlException {
        return ThemePress.renderBravelixMenu(abstractPage, pageIdAsString);
    }

    public boolean requireLabel(String spaceKey) {
        return BravelixThemeSettings.requireLabel(spaceKey);
    }

    /**
     * Clears the theme settings caches only when Confluence reports a browser reload. On any other
     * request the call does nothing, so a template can call it on every page view.
     */
    public void resetThemeSettingsCache() {
        if (Confluence.isBrowserReload()) {
            BravelixThemeSettings.resetCaches();
        }
    }

    public String safeId(String root) {
        return ThemePress.safeId(root);
    }

    public String searchTargetElement(String spaceKey) {
        return BravelixThemeSettings.getSettings(spaceKey)
            .searchTargetElement();
    }

    /**
     * Side and top-bottom padding for sections and for side columns are four separate values, each
     * read from the settings resolved for the page.
     */
    public int sectionPaddingSide(AbstractPage page) throws XhtmlException {
        return BravelixThemeSettings.getSettings(page).getSectionPaddingSide();
    }

    public int sectionPaddingTopBottom(AbstractPage page) throws XhtmlException {
        return BravelixThemeSettings.getSettings(page)
            .getSectionPaddingTopBottom();
    }

    public int sectionSideColumnPaddingSide(AbstractPage page)
        throws XhtmlException {
        return BravelixThemeSettings.getSettings(page)
            .getSectionSideColumnPaddingSide();
    }

    public int sectionSideColumnPaddingTopBottom(AbstractPage page)
        throws XhtmlException {
        return BravelixThemeSettings.getSettings(page)
            .getSectionSideColumnPaddingTopBottom();
    }

    /**
     * Injection setter for the marketplace URI factory that the marketplace URL methods read
     * through getMarketplaceUriFactory.
     */
    public void setMarketplaceUriFactory(
        AtlassianMarketplaceUriFactory marketplaceUriFactory) {
        this.marketplaceUriFactory = marketplaceUriFactory;
    }

    /**
     * Injection setter for the license storage manager used by getPluginManagerUri and
     * isUPMLicensingAware.
     */
    public void setThirdPartyPluginLicenseStorageManager(
        ThirdPartyPluginLicenseStorageManager thirdPartyPluginLicenseStorageManager) {
        this.thirdPartyPluginLicenseStorageManager = thirdPartyPluginLicenseStorageManager;
    }

    /**
     * The link behaviour flags here and below are read from the settings resolved for the page.
     */
    public boolean shouldFlagAncestorLinks(AbstractPage abstractPage) {
        return BravelixThemeSettings.getSettings(abstractPage)
            .shouldFlagAncestorLinks();
    }

    public boolean shouldOpenNewWindowForOutsideLinks(AbstractPage abstractPage) {
        return BravelixThemeSettings.getSettings(abstractPage)
            .shouldOpenNewWindowForOutsideLinks();
    }

    /**
     * Reads the breadcrumb flag from the page's Bravelix page settings rather than from the theme
     * settings that most display flags here use.
     */
    public boolean shouldShowBreadcrumbs(AbstractPage abstractPage)
        throws XhtmlException {
        return BravelixArchitect.getBravelixPageSettings(abstractPage)
            .getShowBreadcrumbs();
    }

    /**
     * Whether to show the sidebar is asked of ThemePress, while showSpaceSidebarByDefault reads
     * the space setting from BravelixThemeSettings.
     */
    public boolean shouldShowSpaceSidebar(String spaceKey) {
        return ThemePress.shouldShowSpaceSidebar(spaceKey);
    }

    public boolean shouldShowWelcomeMessage() {
        return BravelixThemeSettings.showWelcomeMessage();
    }

    public boolean showBookmarksMenu(String spaceKey) {
        return BravelixThemeSettings.showBookmarksMenu(spaceKey);
    }

    public boolean showDashboardToAllUsers(String spaceKey) {
        return BravelixThemeSettings.showDashboardToAllUsers(spaceKey);
    }

    public boolean showSpaceSidebarByDefault(String spaceKey) {
        return BravelixThemeSettings.showSpaceSidebarByDefault(spaceKey);
    }

    public boolean showToolbarByDefault(String spaceKey) {
        return BravelixThemeSettings.showToolbarByDefault(spaceKey);
    }

    public boolean showToolbarElement(String spaceKey, String element) {
        return BravelixThemeSettings.showToolbarElement(spaceKey, element);
    }

    public boolean showToolbarToAnonymousUsers(String spaceKey) {
        return BravelixThemeSettings.showToolbarToAnonymousUsers(spaceKey);
    }

    public boolean showToolbarUserName() {
        return BravelixThemeSettings.showToolbarUserName();
    }

    /**
     * startTimestamp returns the Calendar that stopTimestamp expects as its start argument.
     * timestamp further down takes only a message and needs no start.
     */
    public Calendar startTimestamp(String aMessage) {
        return ThemePress.startTimestamp(aMessage);
    }

    public void stopTimestamp(String aMessage, Calendar start) {
        ThemePress.stopTimestamp(aMessage, start);
    }

    public boolean suppressBlogListNavigator(AbstractPage abstractPage) {
        return BravelixThemeSettings.suppressBlogListNavigator(abstractPage);
    }

    @HtmlSafe
    public String text(String key) {
        return Confluence.getText(key);
    }

    @HtmlSafe
    public String text(String key, List args) {
        return Confluence.getText(key, args);
    }

    @HtmlSafe
    public String text(String key, Object[] args) {
        return Confluence.getText(key, args);
    }

    public void timestamp(String aMessage) {
        ThemePress.timestamp(aMessage);
    }

    public String titleize(String aString) {
        return BravelixString.titleize(aString);
    }

    public boolean useClassicMetadataFormat(String spaceKey) {
        return BravelixThemeSettings.useClassicMetadataFormat(spaceKey);
    }

    public List<String> watermarkNames(String spaceKey) {
        return ThemePlugin.getWatermarkNames(BravelixThemeSettings
            .getTheme(spaceKey));
    }

    public Map<String, Image> watermarks(String spaceKey) {
        return ThemePlugin.getWatermarks(BravelixThemeSettings.getTheme(spaceKey));
    }

    /**
     * Injected license storage manager, null until its setter runs.
     */
    protected ThirdPartyPluginLicenseStorageManager thirdPartyPluginLicenseStorageManager;

    /**
     * Injected marketplace URI factory, null until setMarketplaceUriFactory runs.
     */
    protected AtlassianMarketplaceUriFactory marketplaceUriFactory;

}
