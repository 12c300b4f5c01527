/*
 * Wraps a Confluence space to read and write its per-space theme settings through
 * BravelixBandanaManager, and to find or create the support pages (layout, blog layout, header,
 * menu, footer, banner) that are looked up by fixed titles. Instances are cached in a shared
 * static map keyed by space key, and null or blank keys all share one entry stored under a global
 * marker key. Each page getter first asks BravelixThemeSettings which space holds that element,
 * then spaceOrSiteMaster falls back to the site master space, and the page is then fetched by its
 * title. The getOrCreate methods put new pages under a support root page, which is fetched or
 * created first.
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

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class BravelixSpace {

    /**
     * Title of the root page that getOrCreateZenPageWithWikiMarkup uses as the parent of every
     * support page it creates.
     */
    public static final String BRAVELIX_SUPPORT_ROOT_PAGE_NAME = ".bravelix";

    public static final String BRAVELIX_LAYOUT_PAGE_TITLE = ".bravelix.layout";

    public static final String BRAVELIX_BLOG_LAYOUT_PAGE_TITLE = ".bravelix.blog.layout";

    public static final String BRAVELIX_HEADER_PAGE_TITLE = ".bravelix.header";

    public static final String BRAVELIX_MENU_PAGE_TITLE = ".bravelix.menu";

    public static final String BRAVELIX_FOOTER_PAGE_TITLE = ".bravelix.footer";

    public static final String BRAVELIX_BANNER_PAGE_TITLE = ".bravelix.banner";

    /**
     * Marker value for a space setting; spaceOrSiteMaster treats it like an unset key and returns
     * the site master space.
     */
    public static final String ZEN_SITE_MASTER = ".site.master";

    public static final String ZEN_SPACE_HOME = ".space.home";

    /**
     * Cache key used by get(String) when the space key is null or blank, so such calls share a
     * single instance.
     */
    protected static final String GLOBAL_CONTEXT = ":::GLOBAL:::";

    /**
     * Created lazily by getSpaces; nothing here removes entries, so an instance lives as long as
     * the class does.
     */
    protected static Map<String, BravelixSpace> spaces;

    /**
     * Used only for its key: getConfluenceSpace looks the space up again on every call, so callers
     * get the current Space rather than the object captured when the instance was cached.
     */
    protected Space confluenceSpace;

    public static BravelixSpace get(AbstractPage anAbstractPage) {
        return get(Confluence.getSpace(anAbstractPage));
    }

    public static BravelixSpace get(Space aConfluenceSpace) {
        return get(aConfluenceSpace.getKey());
    }

    /**
     * Synchronized together with getSpaces on the class lock, so the lookup and the put happen as
     * one step and two threads asking for the same key get the same instance. For example,
     * get(null) and get("") both resolve to GLOBAL_CONTEXT and return one shared object.
     */
    public static synchronized BravelixSpace get(String aSpaceKey) {
        String key = aSpaceKey;
        if (!BravelixString.isSet(key)) {
            key = GLOBAL_CONTEXT;
        }
        BravelixSpace bravelixSpace = getSpaces().get(key);
        if (bravelixSpace == null) {
            bravelixSpace = new BravelixSpace(Confluence.getSpace(key));
            getSpaces().put(key, bravelixSpace);
        }
        return bravelixSpace;
    }

    /**
     * Returns null when no banner space resolves; otherwise the result is whatever page with the
     * banner title exists in that space.
     */
    public Page getBanner() {
        Space masterSpace = getBannerSpace();
        if (masterSpace == null) {
            return null;
        }
        return Confluence.getPage(masterSpace.getKey(), BRAVELIX_BANNER_PAGE_TITLE);
    }

    protected static synchronized Map<String, BravelixSpace> getSpaces() {
        if (spaces == null) {
            spaces = new HashMap<String, BravelixSpace>();
        }
        return spaces;
    }

    protected BravelixSpace(Space aSpace) {
        confluenceSpace = aSpace;
    }

    public Space getBannerSpace() {
        // The banner space key comes from this space's settings; a blank key or the site master
        // marker yields the site master space.
        return spaceOrSiteMaster(BravelixThemeSettings.getBannerSpace(getConfluenceSpace()));
    }

    protected boolean getBooleanValue(String aKey, boolean defaultValue) {
        return BravelixBandanaManager.getBooleanEntry(getConfluenceSpace(), aKey, defaultValue);
    }

    /**
     * Precedence is the global override theme, then this space's stored theme, then the default
     * theme. For example, with no override and a stored "dark", the result is "dark".
     */
    public String getThemeName() {
        String overrideTheme = ThemeProperties.getOverrideTheme();
        if (BravelixString.isSet(overrideTheme)) {
            return overrideTheme;
        }
        String themeName = getThemeNameSetting();
        if (BravelixString.isSet(themeName)) {
            return themeName;
        }
        return ThemeProperties.getDefaultThemeName();
    }

    public String getThemeNameSetting() {
        // Without a wrapped space there is no per-space setting to read, so null is returned and
        // getThemeName falls through to the default.
        return getConfluenceSpace() != null ? getValue("com.bravelix.space.theme", null) : null;
    }

    public Space getConfluenceSpace() {
    	// Fetched again by key on each call; returns null only when no space was wrapped.
    	return confluenceSpace == null ? null : Confluence.getSpace(confluenceSpace.getKey());
    }

	public boolean getEndPageNumbersWithDelimiter() {
		return getBooleanValue("com.zenfoundation.end.page.numbers.with.delimiter", false);
	}

    public Page getMenu() {
        Space masterSpace = getMenuSpace();
        if (masterSpace == null) {
            return null;
        }
        return Confluence.getPage(masterSpace.getKey(), BRAVELIX_MENU_PAGE_TITLE);
    }

    public Page getFooter() {
        Space masterSpace = getFooterSpace();
        if (masterSpace == null) {
            return null;
        }
        return Confluence.getPage(masterSpace.getKey(), BRAVELIX_FOOTER_PAGE_TITLE);
    }

    public Page getHeader() {
        Space masterSpace = getHeaderSpace();
        if (masterSpace == null) {
            return null;
        }
        return Confluence.getPage(masterSpace.getKey(), BRAVELIX_HEADER_PAGE_TITLE);
    }

    public Space getBlogMasterSpace() {
        return spaceOrSiteMaster(BravelixThemeSettings.getBlogLayoutSpace(getConfluenceSpace()));
    }

    public Space getMenuSpace() {
        return spaceOrSiteMaster(BravelixThemeSettings.getMenuSpace(getConfluenceSpace()));
    }

    public Space getHeaderSpace() {
        return spaceOrSiteMaster(BravelixThemeSettings.getHeaderSpace(getConfluenceSpace()));
    }

    public Space getFooterSpace() {
        return spaceOrSiteMaster(BravelixThemeSettings.getFooterSpace(getConfluenceSpace()));
    }

    public Space getMasterSpace() {
        return spaceOrSiteMaster(BravelixThemeSettings.getLayoutSpace(getConfluenceSpace()));
    }

    public String getKey() {
        return getConfluenceSpace().getKey();
    }

    public String getPageNumberDelimiter() {
        // Delimiter and separator fall back to "." and " " when this space stores no value.
        return getValue("com.zenfoundation.page.number.delimiter", ".");
    }

    public String getPageNumberSeparator() {
        return getValue("com.zenfoundation.page.number.separator", " ");
    }

    public boolean getShowBlogComments() {
        // Boolean display flags share getBooleanValue; the blog and page flags default to true,
        // while the page-number flags default to false.
        return getBooleanValue("com.zenfoundation.show.blog.comments", true);
    }

    public boolean getShowBlogLabels() {
        return getBooleanValue("com.zenfoundation.show.blog.labels", true);
    }

    public boolean getShowBlogPageMetaData() {
        return getBooleanValue("com.zenfoundation.show.blog.meta.data", true);
    }

    public Page getOrCreateBanner() throws WikiRenderException {
        return getOrCreateZenPageWithWikiMarkup(BRAVELIX_BANNER_PAGE_TITLE, "");
    }

    /**
     * Uses a single Calendar instance for both the create date and the update date.
     */
    public Page getOrCreateZenPageWithWikiMarkup(String pageTitle, String defaultWikiMarkup)
            throws WikiRenderException {
        Calendar now = Calendar.getInstance();
        return getOrCreateZenPageWithWikiMarkup(pageTitle, defaultWikiMarkup, now, now);
    }

    public Page getOrCreateZenPageWithWikiMarkup(String pageTitle, String defaultWikiMarkup,
            Calendar createDate, Calendar updateDate) throws WikiRenderException {
        // getOrCreateRoot runs before the page lookup, so the root exists and can be passed as the
        // parent of any page created here.
        return Confluence.getOrCreatePageWithWikiMarkup(getConfluenceSpace(), pageTitle,
            defaultWikiMarkup, false, getOrCreateRoot(), createDate, updateDate);
    }

    public Page getOrCreateLayout() throws WikiRenderException {
        // Default contents come from BravelixPageElementDefaults using the same title, so each
        // element page starts from its own template.
        return getOrCreateZenPageWithWikiMarkup(BRAVELIX_LAYOUT_PAGE_TITLE,
            BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_LAYOUT_PAGE_TITLE));
    }

    public Page getOrCreateBlogLayout() throws WikiRenderException {
        Calendar now = Calendar.getInstance();
        return getOrCreateBlogLayout(now, now);
    }

    public Page getOrCreateBlogLayout(Calendar createDate, Calendar updateDate) throws WikiRenderException {
        return getOrCreateZenPageWithWikiMarkup(BRAVELIX_BLOG_LAYOUT_PAGE_TITLE,
            BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_BLOG_LAYOUT_PAGE_TITLE),
            createDate, updateDate);
    }

    public Page getOrCreateMenu() throws WikiRenderException {
        return getOrCreateZenPageWithWikiMarkup(BRAVELIX_MENU_PAGE_TITLE,
            BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_MENU_PAGE_TITLE));
    }

    public Page getOrCreateHeader() throws WikiRenderException {
        return getOrCreateZenPageWithWikiMarkup(BRAVELIX_HEADER_PAGE_TITLE,
            BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_HEADER_PAGE_TITLE));
    }

    public Page getOrCreateFooter() throws WikiRenderException {
        return getOrCreateZenPageWithWikiMarkup(BRAVELIX_FOOTER_PAGE_TITLE,
            BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_FOOTER_PAGE_TITLE));
    }

    public Page getOrCreateRoot() throws WikiRenderException {
        // The root uses the overload without a parent argument and is seeded with the
        // simple-children macro markup.
        return Confluence.getOrCreatePageWithWikiMarkup(getConfluenceSpace(), BRAVELIX_SUPPORT_ROOT_PAGE_NAME,
            "{simple-children}", false);
    }

    public boolean getShowComments() {
        return getBooleanValue("com.zenfoundation.show.comments", true);
    }

    public boolean getShowLabels() {
        return getBooleanValue("com.zenfoundation.show.labels", true);
    }

    public boolean getShowPageMetaData() {
        return getBooleanValue("com.zenfoundation.show.meta.data", true);
    }

    public boolean getShowPageNumbers() {
        return getBooleanValue("com.zenfoundation.show.page.numbers", false);
    }

    public String getSpaceKeyForMenu() {
        return getValue("com.zenfoundation.space.key.for.menu", null);
    }

    protected String getValue(String aKey, String defaultValue) {
        return BravelixBandanaManager.getEntry(getConfluenceSpace(), aKey, defaultValue);
    }

    public boolean isUsingCustomMenu() {
        // Any stored value counts as a custom menu; setValue never stores blank values, so a
        // non-null result means a key was actually set.
        return getSpaceKeyForMenu() != null;
    }

    public boolean isUsingDefaultTheme() {
        // Looks only at the stored per-space setting, so this can be true even when an override
        // theme decides what getThemeName returns.
        return !BravelixString.isSet(getThemeNameSetting());
    }

    public void setThemeName(String themeName) {
        if (getConfluenceSpace() == null) {
            // If no space, assume it's the global theme
            ThemePlugin.setDefaultThemeName(themeName);
        } else {
            // Passing a blank name goes through setValue's delete branch, which clears the space's
            // theme so getThemeName falls back to the default.
            setValue("com.bravelix.space.theme", themeName);
        }
    }

    protected void setValue(String aKey, String aValue) {
        // A blank value deletes the entry instead of storing it, so later reads return the
        // caller's default rather than an empty string.
        if (BravelixString.isSet(aValue)) {
            BravelixBandanaManager.saveEntry(getConfluenceSpace(), aKey, aValue);
        } else {
            BravelixBandanaManager.deleteEntry(getConfluenceSpace(), aKey);
        }
    }

    protected static Space spaceOrSiteMaster(String spaceKey) {
        // Resolution order: a set key other than the site master marker is looked up directly; a
        // null, blank or marker key returns the site master space.
        if (BravelixString.isSet(spaceKey) && !spaceKey.equals(ZEN_SITE_MASTER)) {
            return Confluence.getSpace(spaceKey);
        } else {
            return BravelixPageMaster.getSiteMasterSpace();
        }
    }
}
