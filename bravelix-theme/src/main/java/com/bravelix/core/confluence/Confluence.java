package com.bravelix.core.confluence;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.bonnie.ILuceneConnection;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.FavouriteManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.links.LinkManager;
import com.atlassian.confluence.links.OutgoingLink;
import com.atlassian.confluence.macro.browser.MacroParameterTypeParser;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.BlogPostsCalendar;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.history.UserContentHistory;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.mail.MailFactory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.impl.DefaultUser;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixString;
import com.opensymphony.module.propertyset.PropertySet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.stream.XMLStreamException;

import java.net.URI;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The plug-in's one door to Confluence: its managers and the questions the code asks of them.
 * The current user is the user of the request being served (null when anonymous); pages given
 * as id strings are looked up with getPageOrBlogPost, and a label list matches content that
 * carries every label in it.
 */
public final class Confluence {
	/** The user property that holds the user's chosen home: a space key, "dashboard" or "siteHomepage". */
	public static final String USER_HOME_PAGE_KEY = "confluence.user.site.homepage";

	private Confluence() {
	}

	protected static BootstrapManager getBootstrapManager() {
		return (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
	}

	public static String getConfluenceHome() {
		return getBootstrapManager().getConfluenceHome();
	}

	public static String getContextPath() {
		return getBootstrapManager().getWebAppContextPath();
	}

	public static ThemeManager getThemeManager() {
		return (ThemeManager) ContainerManager.getComponent("themeManager");
	}

	// Managers

	public static PageManager getPageManager() {
		return (PageManager) ContainerManager.getComponent("pageManager");
	}

	public static SpaceManager getSpaceManager() {
		return (SpaceManager) ContainerManager.getComponent("spaceManager");
	}

	public static DraftManager getDraftManager() {
		return (DraftManager) ContainerManager.getComponent("draftManager");
	}

	public static AttachmentManager getAttachmentManager() {
		return (AttachmentManager) ContainerManager.getComponent("attachmentManager");
	}

	public static LabelManager getLabelManager() {
		return (LabelManager) ContainerManager.getComponent("labelManager");
	}

	public static ContentPropertyManager getContentPropertyManager() {
		return (ContentPropertyManager) ContainerManager.getComponent("contentPropertyManager");
	}

	public static UserAccessor getUserAccessor() {
		return (UserAccessor) ContainerManager.getComponent("userAccessor");
	}

	public static GroupManager getGroupManager() {
		return (GroupManager) ContainerManager.getComponent("groupManager");
	}

	public static PermissionManager getPermissionManager() {
		return (PermissionManager) ContainerManager.getComponent("permissionManager");
	}

	protected static SpacePermissionManager getSpacePermissionManager() {
		return (SpacePermissionManager) ContainerManager.getComponent("spacePermissionManager");
	}

	public static BandanaManager getBandanaManager() {
		return (BandanaManager) ContainerManager.getComponent("bandanaManager");
	}

	public static SettingsManager getSettingsManager() {
		return (SettingsManager) ContainerManager.getComponent("settingsManager");
	}

	public static XhtmlContent getXhtmlContent() {
		return (XhtmlContent) ContainerManager.getComponent("xhtmlContent");
	}

	public static Renderer getEditRenderer() {
		return (Renderer) ContainerManager.getComponent("editRenderer");
	}

	public static MacroParameterTypeParser getMacroParameterTypeParser() {
		return (MacroParameterTypeParser) ContainerManager.getComponent("macroParameterTypeParser");
	}

	public static ILuceneConnection getLuceneConnection() {
		return (ILuceneConnection) ContainerManager.getComponent("luceneConnection");
	}

	public static PluginAccessor getPluginAccessor() {
		return (PluginAccessor) ContainerManager.getComponent("pluginAccessor");
	}

	// Site

	/** The site's address without a trailing slash. */
	public static String getBaseUrl() {
		return getSettingsManager().getGlobalSettings().getBaseUrl();
	}

	public static String getDomainName() {
		return URI.create(getBaseUrl()).getHost();
	}

	public static String getSiteTitle() {
		return getSettingsManager().getGlobalSettings().getSiteTitle();
	}

	/** The key of the space whose home page is the site's home page; null when that is the dashboard. */
	public static String getSiteHomeSpaceKey() {
		return getSettingsManager().getGlobalSettings().getSiteHomePage();
	}

	public static String getSiteHomeUrl() {
		Space space = getSpace(getSiteHomeSpaceKey());
		return getContextPath() + (space == null ? "/dashboard.action" : space.getUrlPath());
	}

	public static boolean isSiteHomeSpace(String spaceKey) {
		return spaceKey != null && spaceKey.equals(getSiteHomeSpaceKey());
	}

	public static boolean isSiteHomeSpace(Space space) {
		return space != null && isSiteHomeSpace(space.getKey());
	}

	public static boolean isSiteHomeSpace(AbstractPage page) {
		return isSiteHomeSpace(getSpaceKey(page));
	}

	/** Whether the running Confluence is of the dotted version or a later one. */
	public static boolean isConfluenceVersionAtLeast(String version) {
		String[] running = GeneralUtil.getVersionNumber().split("\\.");
		String[] wanted = version.split("\\.");
		for (int i = 0; i < Math.max(running.length, wanted.length); i++) {
			int have = i < running.length ? Integer.parseInt(running[i]) : 0;
			int want = i < wanted.length ? Integer.parseInt(wanted[i]) : 0;
			if (have != want) {
				return have > want;
			}
		}
		return true;
	}

	/** Blocks until Confluence has finished setting up. */
	public static void waitForConfluenceSetupComplete() {
		while (!getBootstrapManager().isSetupComplete()) {
			try {
				TimeUnit.MILLISECONDS.sleep(100);
			}
			catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public static boolean isNotificationsEnabled() {
		return MailFactory.getServerManager() != null && MailFactory.getServerManager().isDefaultSMTPMailServerDefined();
	}

	public static String getText(String key) {
		return getI18NBean().getText(key);
	}

	public static String getText(String key, List args) {
		return getI18NBean().getText(key, args);
	}

	public static String getText(String key, Object[] args) {
		return getI18NBean().getText(key, args);
	}

	protected static I18NBean getI18NBean() {
		return (I18NBean) ContainerManager.getComponent("i18NBean");
	}

	// The request

	/** The request being served; null outside a request. */
	public static HttpServletRequest getServletRequest() {
		return ServletContextThreadLocal.getRequest();
	}

	public static HttpSession getSession() {
		HttpServletRequest request = getServletRequest();
		return request == null ? null : request.getSession();
	}

	/** The browser asks for fresh content, as a reload does. */
	public static boolean isBrowserReload() {
		HttpServletRequest request = getServletRequest();
		if (request == null) {
			return false;
		}
		String cacheControl = BravelixString.trimToString(request.getHeader("Cache-Control"));
		return cacheControl.contains("no-cache") || cacheControl.contains("max-age=0")
				|| BravelixString.trimToString(request.getHeader("Pragma")).contains("no-cache");
	}

	/** The request comes from a mobile browser. */
	public static boolean isMobile() {
		HttpServletRequest request = getServletRequest();
		return request != null && BravelixString.trimToString(request.getHeader("User-Agent")).contains("Mobi");
	}

	/** The request is for a page of the administration console (below /admin/). */
	public static boolean isViewingAdminConsole() {
		HttpServletRequest request = getServletRequest();
		return request != null && request.getRequestURI().startsWith(request.getContextPath() + "/admin/");
	}

	// Users and groups

	/** The current user; null when anonymous. */
	public static User getUser() {
		return AuthenticatedUserThreadLocal.get();
	}

	public static User getUser(String username) {
		return getUserAccessor().getUser(username);
	}

	public static String getUsername() {
		User user = getUser();
		return user == null ? null : user.getName();
	}

	public static boolean isAnonymousUser() {
		return getUser() == null;
	}

	public static boolean isUsernameValid(String username) {
		return getUser(username) != null;
	}

	/** Creates the user in the groups; null when that fails (the name is taken or a group does not exist). */
	public static User createUser(String username, String fullName, String email, String password, String[] groups) {
		try {
			for (String group : groups) {
				if (getGroup(group) == null) {
					throw new EntityException("No such group: " + group);
				}
			}
			User user = getUserAccessor().createUser(new DefaultUser(username, fullName, email), password);
			for (String group : groups) {
				getUserAccessor().addMembership(group, username);
			}
			return user;
		}
		catch (EntityException ex) {
			BravelixLog.logError("Cannot create user " + username, ex);
			return null;
		}
	}

	public static void setPassword(User user, String password) throws EntityException {
		getUserAccessor().alterPassword(user, password);
	}

	/** A random token that cannot be guessed: 32 hex digits. */
	public static String generateToken() {
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

	/** The group of that name, or null. */
	public static Group getGroup(String name) {
		return getUserAccessor().getGroup(name);
	}

	public static void addUserToGroup(User user, String group) throws EntityException {
		getUserAccessor().addMembership(group, user.getName());
	}

	public static void removeUserFromGroup(User user, String group) throws EntityException {
		getUserAccessor().removeMembership(group, user.getName());
	}

	public static boolean isGroupMember(User user, String group) {
		return user != null && getUserAccessor().hasMembership(group, user.getName());
	}

	/** The user is a member of one of the groups. */
	public static boolean isGroupMember(User user, List<String> groups) {
		for (String group : groups) {
			if (isGroupMember(user, group)) {
				return true;
			}
		}
		return false;
	}

	/** The current user is a member of one of the groups, separated by commas or spaces. */
	public static boolean isGroupMember(String groups) {
		return isGroupMember(getUser(), BravelixString.splitCommaOrSpaceSeparated(groups));
	}

	public static ConfluenceUserPreferences getUserPreferences(User user) {
		return getUserAccessor().getConfluenceUserPreferences(user);
	}

	public static TimeZone getUserTimeZone() {
		return getUserPreferences(getUser()).getTimeZone();
	}

	/** The key of the space the current user chose as home ("dashboard" and "siteHomepage" too); null if none. */
	public static String getUserHomeSpaceKey() {
		PropertySet properties = getUserAccessor().getPropertySet(getUser());
		return properties == null ? null : properties.getString(USER_HOME_PAGE_KEY);
	}

	/** A boolean stored with the current user; false when unset or anonymous. */
	public static boolean getPersonalInformationBooleanProperty(String key) {
		PropertySet properties = getUserAccessor().getPropertySet(getUser());
		return properties != null && properties.exists(key) && properties.getBoolean(key);
	}

	/** Stores a boolean with the current user; nothing is stored for anonymous users. */
	public static void setPersonalInformationBooleanProperty(String key, boolean value) {
		PropertySet properties = getUserAccessor().getPropertySet(getUser());
		if (properties != null) {
			properties.remove(key);
			properties.setBoolean(key, value);
		}
	}

	/** Stores a text with the current user; nothing is stored for anonymous users. */
	public static void setPersonalInformationTextProperty(String key, String value) {
		PropertySet properties = getUserAccessor().getPropertySet(getUser());
		if (properties != null) {
			properties.remove(key);
			properties.setText(key, value);
		}
	}

	/** The content the current user viewed last, newest first. */
	public static List getUserHistory() {
		return ((UserContentHistory) ContainerManager.getComponent("userContentHistory")).getHistory(getUser());
	}

	public static List<ContentEntityObject> getFavorites() {
		return getFavouriteManager().getFavouriteContent(getUser());
	}

	public static boolean isFavorite(AbstractPage page) {
		return page != null && getFavouriteManager().isUserFavourite(getUser(), getCurrent(page));
	}

	protected static FavouriteManager getFavouriteManager() {
		return (FavouriteManager) ContainerManager.getComponent("favouriteManager");
	}

	public static boolean isWatching(User user, Page page) {
		return page != null && getNotificationManager().isUserWatchingPageOrSpace(user, null, page);
	}

	public static boolean isWatching(AbstractPage page) {
		return page != null && getNotificationManager().isUserWatchingPageOrSpace(getUser(), null, page);
	}

	/** The current user watches the space. */
	public static boolean isWatching(String spaceKey) {
		Space space = getSpace(spaceKey);
		return space != null && getNotificationManager().isUserWatchingPageOrSpace(getUser(), space, null);
	}

	protected static NotificationManager getNotificationManager() {
		return (NotificationManager) ContainerManager.getComponent("notificationManager");
	}

	// Permissions of the current user

	public static boolean isConfluenceAdministrator() {
		return getPermissionManager().isConfluenceAdministrator(getUser());
	}

	public static boolean canAdministerSpace(Space space) {
		return space != null && getPermissionManager().hasPermission(getUser(), Permission.ADMINISTER, space);
	}

	public static boolean canAdministerSpace(String spaceKey) {
		return canAdministerSpace(getSpace(spaceKey));
	}

	public static boolean canSetPermissions(Space space) {
		return space != null && getPermissionManager().hasPermission(getUser(), Permission.SET_PERMISSIONS, space);
	}

	public static boolean canAttach(Space space) {
		return hasSpacePermission(SpacePermission.CREATE_ATTACHMENT_PERMISSION, space);
	}

	public static boolean canAttach(String spaceKey) {
		return canAttach(getSpace(spaceKey));
	}

	public static boolean canBlog(Space space) {
		return hasSpacePermission(SpacePermission.EDITBLOG_PERMISSION, space);
	}

	public static boolean canBlog(String spaceKey) {
		return canBlog(getSpace(spaceKey));
	}

	public static boolean canComment(Space space) {
		return hasSpacePermission(SpacePermission.COMMENT_PERMISSION, space);
	}

	public static boolean canComment(String spaceKey) {
		return canComment(getSpace(spaceKey));
	}

	/** The current user may create pages in the space. */
	public static boolean canCreate(Space space) {
		return hasSpacePermission(SpacePermission.CREATEEDIT_PAGE_PERMISSION, space);
	}

	public static boolean canDeleteBlogposts(String spaceKey) {
		return hasSpacePermission(SpacePermission.REMOVE_BLOG_PERMISSION, getSpace(spaceKey));
	}

	public static boolean canExportSpace(String spaceKey) {
		Space space = getSpace(spaceKey);
		return space != null && getPermissionManager().hasPermission(getUser(), Permission.EXPORT, space);
	}

	/** The current user may create and edit pages in the space. */
	public static boolean canEdit(String spaceKey) {
		return canCreate(getSpace(spaceKey));
	}

	public static boolean canCreateSpace() {
		return getSpacePermissionManager().hasPermission(SpacePermission.CREATE_SHAREDSPACE_PERMISSION, null, getUser());
	}

	public static boolean canCreatePersonalSpace() {
		return getSpacePermissionManager().hasPermission(SpacePermission.CREATE_PERSONAL_SPACE_PERMISSION, null, getUser());
	}

	public static boolean canUpdateStatus() {
		return getSpacePermissionManager().hasPermission(SpacePermission.UPDATE_USER_STATUS_PERMISSION, null, getUser());
	}

	public static boolean canViewPeopleDirectory() {
		return getSpacePermissionManager().hasPermission(SpacePermission.BROWSE_USERS_PERMISSION, null, getUser());
	}

	protected static boolean hasSpacePermission(String type, Space space) {
		return space != null && getSpacePermissionManager().hasPermission(type, space, getUser());
	}

	public static boolean canEdit(AbstractPage page) {
		return hasPermission(Permission.EDIT, page);
	}

	public static boolean canEditPage(String pageId) {
		return canEdit(getPageOrBlogPost(pageId));
	}

	public static boolean canDelete(AbstractPage page) {
		return hasPermission(Permission.REMOVE, page);
	}

	public static boolean canRemove(AbstractPage page) {
		return hasPermission(Permission.REMOVE, page);
	}

	public static boolean canExport(AbstractPage page) {
		return hasPermission(Permission.EXPORT, page);
	}

	/** The current user may set restrictions on the page. */
	public static boolean canRestrict(AbstractPage page) {
		return hasPermission(Permission.SET_PERMISSIONS, page);
	}

	protected static boolean hasPermission(Permission permission, AbstractPage page) {
		return page != null && getPermissionManager().hasPermission(getUser(), permission, page);
	}

	/** The page or one of its ancestors has view restrictions. */
	public static boolean hasRestrictions(Page page) {
		return page != null && getPermissionManager().hasViewRestrictions(page);
	}

	// Spaces

	/** The space with that key; null for a blank or unknown key. */
	public static Space getSpace(String spaceKey) {
		return BravelixString.isSet(spaceKey) ? getSpaceManager().getSpace(spaceKey) : null;
	}

	public static Space getSpace(AbstractPage page) {
		return page == null ? null : page.getSpace();
	}

	public static boolean isSpace(String spaceKey) {
		return getSpace(spaceKey) != null;
	}

	public static String getSpaceKey(AbstractPage page) {
		return page == null ? null : page.getSpaceKey();
	}

	public static String getSpaceKey(long pageId) {
		return getSpaceKey(getPageOrBlogPost(pageId));
	}

	public static String getSpaceName(String spaceKey) {
		Space space = getSpace(spaceKey);
		return space == null ? null : space.getName();
	}

	/** The space's name; for a personal space, its owner's full name. */
	public static String getTitle(Space space) {
		if (space == null) {
			return null;
		}
		User owner = space.isPersonal() ? getUser(space.getKey().substring(1)) : null;
		return owner == null ? space.getName() : owner.getFullName();
	}

	public static String getTitle(SpaceDescription spaceDescription) {
		return spaceDescription == null ? null : getTitle(spaceDescription.getSpace());
	}

	public static List<Space> getAllSpaces() {
		return getSpaceManager().getAllSpaces();
	}

	/** Every space that is not a personal space. */
	public static List<Space> getAllGlobalSpaces() {
		List<Space> spaces = new ArrayList<Space>();
		for (Space space : getAllSpaces()) {
			if (!space.isPersonal()) {
				spaces.add(space);
			}
		}
		return spaces;
	}

	/** Every space the current user may view. */
	public static List<Space> getViewableSpaces() {
		List<Space> spaces = new ArrayList<Space>();
		for (Space space : getAllSpaces()) {
			if (getPermissionManager().hasPermission(getUser(), Permission.VIEW, space)) {
				spaces.add(space);
			}
		}
		return spaces;
	}

	public static Page getSpaceHomePage(String spaceKey) {
		Space space = getSpace(spaceKey);
		return space == null ? null : space.getHomePage();
	}

	/** The home page of the page's space. */
	public static Page getSpaceHomePage(Page page) {
		return getSpaceHomePage(getSpaceKey(page));
	}

	// Pages and blog posts

	/** The page of that title in the space; null when there is none. */
	public static Page getPage(String spaceKey, String title) {
		return spaceKey == null || title == null ? null : getPageManager().getPage(spaceKey, title);
	}

	/** The page named as "SPACEKEY:Page Title"; an "#anchor" after it is ignored. */
	public static Page getPageFromSpaceKeyAndTitle(String spaceKeyAndTitle) {
		int colon = spaceKeyAndTitle == null ? -1 : spaceKeyAndTitle.indexOf(':');
		if (colon < 0) {
			return null;
		}
		String title = spaceKeyAndTitle.substring(colon + 1);
		int hash = title.indexOf('#');
		return getPage(spaceKeyAndTitle.substring(0, colon).trim(), (hash < 0 ? title : title.substring(0, hash)).trim());
	}

	/** The page or blog post with that id; null for a blank, non-numeric or unknown id. */
	public static AbstractPage getPageOrBlogPost(String pageId) {
		if (pageId == null || !pageId.trim().matches("\\d{1,18}")) {
			return null;
		}
		return getPageOrBlogPost(Long.parseLong(pageId.trim()));
	}

	public static AbstractPage getPageOrBlogPost(long pageId) {
		return getPageManager().getAbstractPage(pageId);
	}

	public static boolean isPage(AbstractPage page) {
		return page instanceof Page;
	}

	public static boolean isPage(String pageId) {
		return isPage(getPageOrBlogPost(pageId));
	}

	public static boolean isBlog(AbstractPage page) {
		return page instanceof BlogPost;
	}

	public static boolean isBlog(String pageId) {
		return isBlog(getPageOrBlogPost(pageId));
	}

	public static boolean isHomePage(Page page) {
		return page != null && getCurrent(page).equals(getSpaceHomePage(page));
	}

	/** The page view's address below the site (with the context path); an old version's by its id. */
	public static String getPageURL(AbstractPage page) {
		if (isHistorical(page)) {
			return getContextPath() + "/pages/viewpage.action?pageId=" + page.getIdAsString();
		}
		return getContextPath() + page.getUrlPath();
	}

	/** With absolute set, the page view's full address, starting with the site's base URL. */
	public static String getPageURL(AbstractPage page, boolean absolute) {
		String url = getPageURL(page);
		return absolute ? getBaseUrl() + url.substring(getContextPath().length()) : url;
	}

	public static String getPageURL(String pageId) {
		AbstractPage page = getPageOrBlogPost(pageId);
		return page == null ? null : getPageURL(page);
	}

	public static String getPageURL(long pageId) {
		AbstractPage page = getPageOrBlogPost(pageId);
		return page == null ? null : getPageURL(page);
	}

	/** The page's address with the query parameters ("a=1&b=2") added. */
	public static String getPageURLWithParameters(AbstractPage page, String parameters) {
		String url = getPageURL(page);
		String query = BravelixString.trimToString(parameters).replaceFirst("^[?&]", "");
		return query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
	}

	public static String getPageURLWithParameters(long pageId, String parameters) {
		AbstractPage page = getPageOrBlogPost(pageId);
		return page == null ? null : getPageURLWithParameters(page, parameters);
	}

	/** The id Confluence gives an anchor on the page: the page title and the anchor name, without spaces, joined by "-". */
	public static String anchorTitleFor(AbstractPage page, String anchorName) {
		return BravelixString.removeWhiteSpace(page.getTitle()) + "-" + BravelixString.removeWhiteSpace(anchorName);
	}

	public static String anchorTitleFor(String pageId, String anchorName) {
		AbstractPage page = getPageOrBlogPost(pageId);
		return page == null ? null : anchorTitleFor(page, anchorName);
	}

	/** Whole days since the page was created. */
	public static long ageInDays(AbstractPage page) {
		return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - page.getCreationDate().getTime());
	}

	/** The current version of the page, for an old version; otherwise the page itself. */
	public static AbstractPage getCurrent(AbstractPage page) {
		return page == null ? null : (AbstractPage) page.getLatestVersion();
	}

	/** The page is an old version. */
	public static boolean isHistorical(AbstractPage page) {
		return page != null && !page.isLatestVersion();
	}

	public static AbstractPage getPreviousVersion(AbstractPage page) {
		return (AbstractPage) getPageManager().getPreviousVersion(page);
	}

	public static AbstractPage getNextVersion(AbstractPage page) {
		return (AbstractPage) getPageManager().getNextVersion(page);
	}

	/** The given version of the page, or null. */
	public static ContentEntityObject getPageVersion(AbstractPage page, int version) {
		return getPageManager().getPageByVersion(page, version);
	}

	/** A copy of the page as it is now. */
	public static AbstractPage clone(AbstractPage page) {
		return (AbstractPage) page.clone();
	}

	/** The parent page; null for a top-level page. */
	public static Page getParent(Page page) {
		return page == null ? null : ((Page) getCurrent(page)).getParent();
	}

	/** The ancestors of the page, the top-most first; none for a blog post. */
	public static List<Page> getAncestors(AbstractPage page) {
		return isPage(page) ? ((Page) getCurrent(page)).getAncestors() : new ArrayList<Page>();
	}

	public static List<Page> getAncestors(String pageId) {
		return getAncestors(getPageOrBlogPost(pageId));
	}

	/** The page is the ancestor itself or lies below it. */
	public static boolean isPageInSubtree(Page page, Page ancestor) {
		if (page == null || ancestor == null) {
			return false;
		}
		return getCurrent(page).equals(getCurrent(ancestor)) || getAncestors(page).contains(getCurrent(ancestor));
	}

	/** The children the current user may view, in Confluence's order. */
	public static List<Page> getPermittedChildren(Page page) {
		List<Page> children = new ArrayList<Page>();
		if (page == null) {
			return children;
		}
		for (Page child : ((Page) getCurrent(page)).getSortedChildren()) {
			if (!child.isDeleted() && getPermissionManager().hasPermission(getUser(), Permission.VIEW, child)) {
				children.add(child);
			}
		}
		return children;
	}

	public static boolean hasPermittedChildren(Page page) {
		return !getPermittedChildren(page).isEmpty();
	}

	/** Creates a page in the space, below the parent when one is given. */
	public static Page createPage(Space space, String title, String storageFormat, boolean notifyWatchers, Page parent)
			throws Exception {
		Page page = new Page();
		page.setSpace(space);
		page.setTitle(title);
		page.setBodyAsString(storageFormat);
		page.setParent(parent);
		getPageManager().saveContentEntity(page, null, saveContext(notifyWatchers));
		return page;
	}

	/** Stores the new body on the page as its next version. */
	public static void updatePage(AbstractPage page, String storageFormat, String versionComment, boolean notifyWatchers)
			throws Exception {
		AbstractPage current = getCurrent(page);
		AbstractPage original = clone(current);
		current.setBodyAsString(storageFormat);
		current.setVersionComment(versionComment);
		getPageManager().saveContentEntity(current, original, saveContext(notifyWatchers));
	}

	protected static DefaultSaveContext saveContext(boolean notifyWatchers) {
		DefaultSaveContext saveContext = new DefaultSaveContext();
		saveContext.setSuppressNotifications(!notifyWatchers);
		return saveContext;
	}

	/** The top-level page of that title, created from the wiki markup when the space has no such page. */
	public static Page getOrCreatePageWithWikiMarkup(Space space, String title, String wikiMarkup, boolean notifyWatchers) {
		return getOrCreatePageWithWikiMarkup(space, title, wikiMarkup, notifyWatchers, null, null, null);
	}

	/**
	 * The page of that title, created from the wiki markup when the space has no such page, below
	 * the parent and with the creation and modification dates when they are given.
	 */
	public static Page getOrCreatePageWithWikiMarkup(Space space, String title, String wikiMarkup, boolean notifyWatchers,
			Page parent, Calendar created, Calendar updated) {
		Page page = getPage(space.getKey(), title);
		if (page != null) {
			return page;
		}
		page = new Page();
		page.setSpace(space);
		page.setTitle(title);
		page.setBodyAsString(migrateWikiMarkupToStorage(wikiMarkup, page));
		page.setParent(parent);
		if (created != null) {
			page.setCreationDate(created.getTime());
		}
		getPageManager().saveContentEntity(page, null, saveContext(notifyWatchers));
		if (updated != null) {
			page.setLastModificationDate(updated.getTime());
		}
		return page;
	}

	/** Confluence's blog calendar of the month, with the given blog posts of the space. */
	public static BlogPostsCalendar blogPostsCalendar(Calendar month, List posts, Space space) {
		return new BlogPostsCalendar(posts);
	}

	/** The blog post of the same space posted next after this one, or null. */
	public static BlogPost findNextBlogPost(AbstractPage post) {
		return isBlog(post) ? getPageManager().getNextBlogPost((BlogPost) post) : null;
	}

	/** The blog post of the same space posted just before this one, or null. */
	public static BlogPost findPreviousBlogPost(AbstractPage post) {
		return isBlog(post) ? getPageManager().getPreviousBlogPost((BlogPost) post) : null;
	}

	/** The latest blog post of the space posted at or before the date, or null. */
	public static BlogPost findPreviousBlogPost(String spaceKey, Date date) {
		return getPageManager().findPreviousBlogPost(spaceKey, date);
	}

	/** A string content property of the page, or null. */
	public static String getMetaData(AbstractPage page, String key) {
		return getContentPropertyManager().getStringProperty(page, key);
	}

	/** A text content property of the page, or null. */
	public static String getMetaDataText(AbstractPage page, String key) {
		return getContentPropertyManager().getTextProperty(page, key);
	}

	/** The links of other content to the page. */
	public static List<OutgoingLink> getIncomingLinks(AbstractPage page) {
		return ((LinkManager) ContainerManager.getComponent("linkManager")).getIncomingLinksToContent(page);
	}

	// Labels

	public static List<String> getLabelNames(AbstractPage page) {
		List<String> names = new ArrayList<String>();
		for (Label label : getCurrent(page).getLabels()) {
			names.add(label.getName());
		}
		return names;
	}

	/** The labels of the page, separated by spaces. */
	public static String getLabelString(AbstractPage page) {
		return String.join(" ", getLabelNames(page));
	}

	public static boolean hasLabel(AbstractPage page, String label) {
		return page != null && BravelixString.isSet(label) && getLabelNames(page).contains(new Label(label.trim()).getName());
	}

	public static boolean hasLabels(AbstractPage page) {
		return page != null && !getLabelNames(page).isEmpty();
	}

	/** The page carries every one of the labels. */
	public static boolean hasLabels(AbstractPage page, List<String> labels) {
		if (page == null) {
			return false;
		}
		for (String label : labels) {
			if (!hasLabel(page, label)) {
				return false;
			}
		}
		return true;
	}

	/** The pages and blog posts of the list that carry every one of the labels. */
	public static List filterByLabels(List content, List<String> labels) {
		List filtered = new ArrayList();
		for (Object object : content) {
			if (object instanceof AbstractPage && hasLabels((AbstractPage) object, labels)) {
				filtered.add(object);
			}
		}
		return filtered;
	}

	/** The current pages and blog posts of the space that carry every one of the labels. */
	public static List searchPagesByLabel(String spaceKey, List<Label> labels) {
		List found = new ArrayList();
		if (labels.isEmpty()) {
			return found;
		}
		for (AbstractPage page : getLabelManager().getCurrentContentForLabelAndSpace(labels.get(0), spaceKey)) {
			if (page.getLabels().containsAll(labels)) {
				found.add(page);
			}
		}
		return found;
	}

	/** Makes the page's labels those of the string (labels separated by spaces or commas). */
	public static void syncLabels(Page page, String labels) {
		List<Label> wanted = new ArrayList<Label>();
		for (String name : BravelixString.splitCommaOrSpaceSeparated(labels)) {
			wanted.add(new Label(name));
		}
		for (Label label : new ArrayList<Label>(page.getLabels())) {
			if (!wanted.contains(label)) {
				getLabelManager().removeLabel(page, label);
			}
		}
		for (Label label : wanted) {
			getLabelManager().addLabel(page, label);
		}
	}

	// Attachments

	/** The file of that name attached to the page; null when there is none or no page. */
	public static Attachment getAttachment(AbstractPage page, String fileName) {
		return page == null || fileName == null ? null : getAttachmentManager().getAttachment(page, fileName);
	}

	public static boolean pageHasAttachment(AbstractPage page, String fileName) {
		return getAttachment(page, fileName) != null;
	}

	/** The attached file of that name if it is an image, or null. */
	public static Attachment getImageAttachment(AbstractPage page, String fileName) {
		Attachment attachment = getAttachment(page, fileName);
		String type = attachment == null ? null
				: attachment.getContentType() != null ? attachment.getContentType() : URLConnection.guessContentTypeFromName(fileName);
		return type != null && type.startsWith("image/") ? attachment : null;
	}

	/** The version of the attachment that was current when this version of the page was saved; null if it did not exist then. */
	public static Attachment getAttachmentCurrentForPage(Attachment attachment, AbstractPage page) {
		if (!isHistorical(page)) {
			return (Attachment) attachment.getLatestVersion();
		}
		for (Attachment version : getAttachmentManager().getAllVersions(attachment)) {
			if (!version.getLastModificationDate().after(page.getLastModificationDate())) {
				return version;
			}
		}
		return null;
	}

	public static void copyAttachments(AbstractPage source, Page target) throws Exception {
		getAttachmentManager().copyAttachments(source, target);
	}

	// Storage format

	public static ConversionContext getConversionContext(AbstractPage page) {
		return new DefaultConversionContext(new PageContext(page));
	}

	public static String storageFormatToView(String storageFormat, AbstractPage page) throws XhtmlException, XMLStreamException {
		return getXhtmlContent().convertStorageToView(storageFormat, getConversionContext(page));
	}

	/** The storage format as HTML; what cannot be rendered shows as an error message in its place. */
	public static String render(String storageFormat, AbstractPage page) {
		try {
			return storageFormatToView(storageFormat, page);
		}
		catch (Exception ex) {
			BravelixLog.logError("Cannot render " + page, ex);
			String message = String.valueOf(ex.getMessage()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			return "<div class=\"error\">" + message + "</div>";
		}
	}

	public static String render(MacroDefinition macro, AbstractPage page) throws XhtmlException, XMLStreamException {
		return storageFormatToView(macroToStorageFormat(macro, page), page);
	}

	public static String macroToStorageFormat(MacroDefinition macro, AbstractPage page) throws XhtmlException {
		return getXhtmlContent().convertMacroDefinitionToStorage(macro, getConversionContext(page));
	}

	public static String macroAsStorage(AbstractPage page, MacroDefinition macro) throws XhtmlException {
		return macroToStorageFormat(macro, page);
	}

	/** The wiki markup in storage format; the first part that cannot be converted is thrown. */
	public static String migrateWikiMarkupToStorage(String wikiMarkup, AbstractPage page) {
		List<RuntimeException> errors = new ArrayList<RuntimeException>();
		String storageFormat = getXhtmlContent().convertWikiToStorage(wikiMarkup, getConversionContext(page), errors);
		if (!errors.isEmpty()) {
			throw errors.get(0);
		}
		return storageFormat;
	}

	/** The storage format in the editor's format. */
	public static String convertToEditorContent(String storageFormat, AbstractPage page) throws Exception {
		return getEditRenderer().render(storageFormat, getConversionContext(page));
	}
}
