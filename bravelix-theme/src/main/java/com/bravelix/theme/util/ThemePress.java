/*
 * Static helpers behind Bravelix theme templates and macros: draft-aware page access, page-tree
 * navigation and numbering, merging a page with a layout page, column widths, Velocity resource
 * rendering and small utilities. The draft wrappers all go through getDraftHandler, which picks a
 * handler per space key by asking the search index for an adhoc-workflow term. As a result, body,
 * title, excerpt and view checks follow the current user's draft where the handler reports one.
 * getChildren keeps only pages the current user can view, and sibling lists under a parent, page
 * numbers and next/previous links are built from it. renderWithLayout combines a page's layer,
 * column and block macros with those of a layout page into one rendered string. The mutable static
 * state used here is the last issued safe id, shared under the class lock by safeId, and the
 * profiling switch read by the timestamp methods.
 */
package com.bravelix.theme.util;

import com.atlassian.bonnie.ILuceneConnection;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceLogo;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.atlassian.user.User;
import com.bravelix.architect.model.BravelixPage;
import com.bravelix.architect.model.BravelixPageSettings;
import com.bravelix.architect.model.PageSection;
import com.bravelix.architect.util.BravelixArchitect;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.exceptions.DuplicatePageTitleException;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.core.util.BravelixString;
import com.bravelix.publish.drafts.ZenDraftHandler;
import com.bravelix.theme.drafts.AdhocWorkflowsDraftsHandler;
import com.bravelix.theme.drafts.BravelixDisableDraftsHandler;
import com.bravelix.theme.drafts.DraftHandler;
import com.bravelix.theme.model.PageWrapper;
import com.bravelix.theme.module.BravelixThemeModuleDescriptor;
import com.bravelix.theme.module.BravelixThemePlugin;
import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.toolkit.model.PageTreeWatch;
import com.zenfoundation.lucene.Lucene3;
import com.zenfoundation.lucene.Lucene4;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import org.apache.lucene.index.IndexReader;
import org.apache.velocity.context.Context;

/**
 * Every member is static, so the class is used as a function library and is never instantiated by
 * the code shown.
 */
public class ThemePress {

	/**
	 * Last id handed out by safeId; the next id must differ from it, which keeps two back-to-back
	 * ids distinct.
	 */
	protected static long lastSafeId = 0;
	/**
	 * Off by default and switched by setPerformanceProfiling; while off, the timestamp methods
	 * print nothing.
	 */
	protected static boolean profilingOn = false;
	protected static I18NBean i18NBean;

	/**
	 * A common set of core routines that are used by ac: zen- macros and
	 * velocity design templates.
	 */

	protected static void appendLayoutMacroAsRendered(StringBuilder result, MacroDefinition layerMacro,
			AbstractPage page) throws XhtmlException, XMLStreamException {
		// The id and from-layout parameters are written into the given definition itself, so the
		// caller's macro keeps them after the call; the rendered HTML is then appended.
		MacroParser.setParameter(layerMacro, "id", "0", page);
		MacroParser.setParameter(layerMacro, "from-layout", "true", page);
		result.append(Confluence.render(layerMacro, page));
	}

	/**
	 * Marks the macro the same way as appendLayoutMacroAsRendered but appends storage-format
	 * markup, so mergeColumns can nest the result inside another macro body.
	 */
	protected static void appendLayoutMacroAsStorageFormat(StringBuilder result, MacroDefinition layerMacro,
			AbstractPage page) throws XhtmlException {
		MacroParser.setParameter(layerMacro, "id", "0", page);
		MacroParser.setParameter(layerMacro, "from-layout", "true", page);
		result.append(Confluence.macroToStorageFormat(layerMacro, page));
	}

	/**
	 * Looks up a page with the given title in every global space and collects the ones found, at
	 * most one per space; an empty list means no global space has such a page.
	 */
	public static List<Page> availableArchitectPages(String title) {
		List<Page> pageList = new ArrayList<Page>();
		for (Space space : Confluence.getAllGlobalSpaces()) {
			Page architectPage = Confluence.getPage(space.getKey(), title);
			if (architectPage != null) {
				pageList.add(architectPage);
			}
		}
		return pageList;
	}

	/**
	 * A page-level canvas width, when set, overrides the theme setting. The chosen value and the
	 * theme's canvas padding then go to getCanvasAvailableWidth, and the column width methods
	 * scale their percentages from this result.
	 */
	public static int availableCanvasWidth(AbstractPage page) throws XhtmlException {
		BravelixThemeSettings settings = BravelixThemeSettings.getSettings(page);
		String pageSettingsWidth = BravelixArchitect.getBravelixPageSettings(page).getCanvasWidth();
		int canvasWidth = BravelixString.isSet(pageSettingsWidth) ? BravelixNumber.parseInteger(pageSettingsWidth)
				: settings.getCanvasWidth();
		return BravelixThemeSettings.getCanvasAvailableWidth(canvasWidth, settings.getCanvasPadding());
	}

	public static boolean canMergeDraft(AbstractPage page) {
		return getDraftHandler(page).canMergeDraft(page);
	}

	/**
	 * A null page cannot be published. With drafts disabled, or with sharing off, edit permission
	 * decides. With draft sharing on, only space administrators or members of the publisher groups
	 * may publish, whatever their edit rights.
	 */
	public static boolean canPublish(AbstractPage page) {
		if (page == null) {
			return false;
		}
		if (BravelixThemeSettings.isDraftsDisabled(page)) {
			return Confluence.canEdit(page);
		} else if (BravelixThemeSettings.isDraftSharingEnabled(page)) {
			String spaceKey = Confluence.getSpaceKey(page);
			return Confluence.canAdministerSpace(spaceKey)
					|| Confluence.isGroupMember(BravelixThemeSettings.getPublisherGroups(page));
		} else {
			return Confluence.canEdit(page);
		}
	}

	public static boolean canView(ContentEntityObject ceo) {
		if (ceo instanceof AbstractPage) {
			AbstractPage page = (AbstractPage) ceo;
			// A null version from the draft handler hides the page even when Confluence itself
			// grants VIEW.
			if (getDraftHandler(page).getVersionForCurrentUser(page) == null) {
				return false;
			}
		}
		return Confluence.getPermissionManager().hasPermission(Confluence.getUser(), Permission.VIEW, ceo);
	}

	/**
	 * Recursive function, used to check that cloning a page tree will not add
	 * duplicate page titles to a Confluence space.
	 */
	public static void checkClonePageTree(String targetTitle, String originalChildrenTitlePrefix, Page sourcePage,
			String space) throws Exception {
		// clonePageTree does not run this check and creates pages as it recurses, so calling this
		// first finds a clash before any page is created.
		if (Confluence.getPage(space, targetTitle) != null) {
			throw new DuplicatePageTitleException("Duplicate title already exists: " + targetTitle);
		}
		List<Page> children = getChildren(sourcePage);
		for (Iterator<Page> iter = children.iterator(); iter.hasNext();) {
			Page childPage = iter.next();
			// The prefix goes onto the source child's own title at every depth, not onto the new
			// parent's title: with prefix "Copy of ", a grandchild "Intro" is checked as "Copy of
			// Intro".
			String newTargetTitle = originalChildrenTitlePrefix + childPage.getTitle();
			checkClonePageTree(newTargetTitle, originalChildrenTitlePrefix, childPage, space);
		}
	}

	/**
	 * Recursive function that clones an entire branch of a page tree.
	 */

	public static Page clonePageTree(String targetTitle, String originalChildrenTitlePrefix, Page sourcePage,
			boolean sendNotifications, Page parentPage) throws Exception {
		// The parent is created first so each child clone can be placed under it. Children come
		// from getChildren, so only pages the current user can view are copied, and their titles
		// are prefixed as in checkClonePageTree.
		Page targetPage = clonePageWithoutDraft(targetTitle, sourcePage, sendNotifications, parentPage);
		List<Page> children = ThemePress.getChildren(sourcePage);
		for (Iterator<Page> iter = children.iterator(); iter.hasNext();) {
			Page childPage = iter.next();
			String newTitle = originalChildrenTitlePrefix + childPage.getTitle();
			Page newPage = clonePageTree(newTitle, originalChildrenTitlePrefix, childPage, sendNotifications, targetPage);
			// Copies the explicit sort position only when the source child has one; otherwise the
			// new page keeps whatever position it was created with.
			if (childPage.getPosition() != null)
				newPage.setPosition(childPage.getPosition());
		}
		return targetPage;
	}

	public static Page clonePageWithoutDraft(String targetTitle, AbstractPage sourcePage, boolean sendNotifications,
			Page parentPage) throws Exception {
		// The new page goes into the parent's space when a parent is given, else into the source
		// page's space. The body comes from getBodyAsString with drafts included, so it is the
		// current user's version as the draft handler sees it. Attachments and labels are copied
		// after creation.
		Space space = parentPage == null ? Confluence.getSpace(sourcePage) : Confluence.getSpace(parentPage);
		Page targetPage = Confluence.createPage(space, targetTitle, ThemePress.getBodyAsString(sourcePage),
				sendNotifications, parentPage);
		Confluence.copyAttachments(sourcePage, targetPage);
		Confluence.syncLabels(targetPage, Confluence.getLabelString(sourcePage));
		return targetPage;
	}

	/**
	 * Collapses whitespace and drops the first crumb. If the next two crumbs then have the same
	 * link text, the first of those is dropped as well. For example, "S &gt; Home &gt; Home &gt;
	 * Doc" becomes " Home &gt; Doc".
	 */
	public static String condenseBreadcrumbs(String pageBreadcrumb) {
		pageBreadcrumb = pageBreadcrumb.replaceAll("\\s+", " ");
		// remove leading crumb
		pageBreadcrumb = pageBreadcrumb.replaceFirst(".*?&gt;", "");
		String[] titleParts = pageBreadcrumb.split("&gt;");
		if (titleParts.length > 1) {
			for (int i = 0; i < 2; i++) {
				// The first two crumbs are cut down to bare link text only for this comparison:
				// markup up to the opening anchor tag and from the closing tag on is removed, and
				// entities are decoded. The returned string keeps its markup.
				titleParts[i] = BravelixString
						.decodeSpecialCharacters(titleParts[i].trim().replaceFirst("^.*<a.*?>", "").replaceFirst("</a>.*$", ""));
			}
			if (titleParts[0].equals(titleParts[1])) {
				// remove leading crumb
				pageBreadcrumb = pageBreadcrumb.replaceFirst(".*?&gt;", "");
			}
		}
		return pageBreadcrumb;
	}

	public static Draft createDraft(AbstractPage page) throws Exception {
		// Like every draft wrapper here, it calls getDraftHandler, which picks the handler by the
		// page's space.
		return getDraftHandler(page).createDraft(page);
	}

	public static Draft createDraft(AbstractPage page, String body, String comment, boolean notifyWatchers) throws Exception {
		return getDraftHandler(page).createDraft(page, body, comment, notifyWatchers);
	}

	public static Draft createDraft(AbstractPage page, String body, String comment, boolean notifyWatchers,
			int baseContentVersion) throws Exception {
		return getDraftHandler(page).createDraft(page, body, comment, notifyWatchers, baseContentVersion);
	}

	public static MacroDefinition defaultLayerMacroForContent(AbstractPage pressPage) throws XhtmlException,
			XMLStreamException {
		// Wraps the page body three deep. The body goes into a content-block; the block's storage
		// markup becomes the body of a 100%-wide content-column; the column's markup becomes the
		// body of a content-layer. All three carry id 0. The layer is returned as a definition
		// rather than markup, so renderWithLayout can render or merge it like a real page layer.
		MacroBody contentBody = new RichTextMacroBody(getBodyAsString(pressPage));
		Map<String, String> blockParameters = new HashMap<String, String>();
		blockParameters.put("id", "0");
		MacroDefinition blockMacro = new MacroDefinition("content-block", contentBody, null, blockParameters);
		String blockRender = Confluence.macroToStorageFormat(blockMacro, pressPage);
		contentBody = new RichTextMacroBody(blockRender);
		Map<String, String> columnParameters = new HashMap<String, String>();
		columnParameters.put("id", "0");
		columnParameters.put("width", "100%");
		MacroDefinition columnMacro = new MacroDefinition("content-column", contentBody, null, columnParameters);
		String columnRender = Confluence.macroToStorageFormat(columnMacro, pressPage);
		contentBody = new RichTextMacroBody(columnRender);
		Map<String, String> layerParameters = new HashMap<String, String>();
		layerParameters.put("id", "0");
		MacroDefinition layerMacro = new MacroDefinition("content-layer", contentBody, null, layerParameters);
		return layerMacro;
	}

	public static void discardCreatePageDraft(String contentType, String spaceKey) {
		getDraftHandler(spaceKey).discardCreatePageDraft(contentType, spaceKey);
	}

	public static void discardDraft(AbstractPage page) {
		getDraftHandler(page).discardDraft(page);
	}

	public static void discardDraft(long pageId) {
		getDraftHandler(pageId).discardDraft(pageId);
	}

	/**
	 * Returns -1 when the descendant is outside the ancestor's subtree and 0 for the same page.
	 * Otherwise it takes the ancestor list's size minus the ancestor's index: three ancestors with
	 * the ancestor at index 1 gives 2.
	 */
	public static int distanceBetween(Page ancestorPage, Page descendantPage) {
		if (!Confluence.isPageInSubtree(descendantPage, ancestorPage))
			return -1;
		if (ancestorPage.equals(descendantPage))
			return 0;
		List<Page> ancestors = Confluence.getAncestors(descendantPage);
		return ancestors.size() - ancestors.indexOf(ancestorPage);
	}

	public static boolean draftForUserIsOutOfDate(AbstractPage page) {
		return getDraftHandler(page).draftForUserIsOutOfDate(page);
	}

	public static String firstNameLastInitial(com.atlassian.user.User aUser) {
		if (aUser == null) {
			return "Guest";
		}
		// The full name is split into parts: "First Second Third" gives "First S.", and a one-part
		// name is returned unchanged.
		List<String> splitFullName = BravelixString.split(aUser.getFullName());
		return splitFullName.get(0) + (splitFullName.size() > 1 ? " " + splitFullName.get(1).substring(0, 1) + "." : "");
	}

	public static AdhocWorkflowsDraftsHandler getAdhocWorkflowsDraftHandler() {
		return AdhocWorkflowsDraftsHandler.getHandler();
	}

	public static List<Draft> getAllDraftsForSpace(String spaceKey) {
		return getDraftHandler(spaceKey).getAllDraftsForSpace(spaceKey);
	}

	public static Map<Attachment, Attachment> getAttachmentsAndHistoricalVersions(AbstractPage page) {
		Map<Attachment, Attachment> results = new HashMap<Attachment, Attachment>();
		// A current page that has a draft yields an empty map. Historical pages and pages without
		// a draft map each latest attachment of the current page to the version that was current
		// for this page.
		if (!Confluence.isHistorical(page) && hasDraft(page)) {
			return results;
		}
		List<Attachment> latestAttachmentVersions = Confluence.getAttachmentManager()
				.getLatestVersionsOfAttachments(Confluence.getCurrent(page));
		for (Iterator<Attachment> iter = latestAttachmentVersions.iterator(); iter.hasNext();) {
			Attachment attachment = iter.next();
			results.put(attachment, Confluence.getAttachmentCurrentForPage(attachment, page));
		}
		return results;
	}

	public static String getBlogURLForSpace(String aSpaceKey) {
		// With an empty context path and key DOC this gives "/display/blog-DOC"; the key is
		// HTML-encoded first.
		return Confluence.getContextPath() + "/display/" + "blog" + "-" + GeneralUtil.htmlEncode(aSpaceKey);
	}

	public static String getBodyAsString(ContentEntityObject ceo) {
		return getBodyAsString(ceo, true);
	}

	public static String getBodyAsString(ContentEntityObject ceo, boolean includeDraft) {
		// With includeDraft set, a page is swapped for the version the draft handler gives the
		// current user, which may be null. That null, like a null argument, yields an empty
		// string.
		if (includeDraft && ceo instanceof AbstractPage) {
			ceo = getContentForCurrentUser((AbstractPage) ceo);
		}
		if (ceo == null) {
			return "";
		}
		// XHTML bodies are returned as stored; any other body type goes through
		// getBodyAsStringWithoutMarkup.
		return ceo.getBodyContent().getBodyType() == BodyType.XHTML ? ceo.getBodyAsString() : ceo.getBodyAsStringWithoutMarkup();
	}

	public static List<Page> getChildren(Page parent) {
		if (parent == null) {
			return new ArrayList<Page>();
		}
		List<Page> children = new ArrayList<Page>();
		// Keeps the parent's sorted child order but drops each child that canView rejects, so
		// sibling lists, numbering, cloning and navigation built on this see only visible pages.
		for (Page child : parent.getSortedChildren()) {
			if (canView(child))
				children.add(child);
		}
		return children;
	}

	public static String getConfigLocation() {
		// Substitutes the Confluence home directory into the template, giving the home path
		// followed by the platform separator and "bravelix". A failed directory creation is only
		// logged, and the path is returned either way.
		String configLocation = GeneralUtil.replaceConfluenceHomeConstant("${confluenceHome}" + BravelixFile.separator()
				+ "bravelix", Confluence.getConfluenceHome());
		try {
			BravelixFile.ensurePathExists(configLocation);
		} catch (IOException e) {
			BravelixLog.logError("Unable to create Zen configuration directory: " + configLocation, e);
		}
		return configLocation;
	}

	public static ContentEntityObject getContentForCurrentUser(AbstractPage page) {
		return getDraftHandler(page).getVersionForCurrentUser(page);
	}

	public static Draft getDraft(AbstractPage page) {
		return getDraftHandler(page).getDraft(page);
	}

	public static DraftHandler getDraftHandler(AbstractPage page) {
		return getDraftHandler(Confluence.getSpaceKey(page));
	}

	public static DraftHandler getDraftHandler(long pageId) {
		return getDraftHandler(Confluence.getSpaceKey(pageId));
	}

	public static DraftHandler getDraftHandler(String spaceKey) {
		return getDraftHandler(spaceKey, false);
	}

	/**
	 * Spaces with adhoc workflows get that handler unless drafts are ignored; every other space
	 * gets the drafts-disabled handler. All draft calls in this class are routed through here.
	 */
	public static DraftHandler getDraftHandler(String spaceKey, boolean ignoreDrafts) {
		// isUsingAdhocWorkflows queries the search index on every call, so each draft wrapper in
		// this class costs one index lookup.
		if (!ignoreDrafts && isUsingAdhocWorkflows(spaceKey)) {
			return getAdhocWorkflowsDraftHandler();
		} else {
			return BravelixDisableDraftsHandler.getHandler();
		}
	}

	public static String getExcerpt(AbstractPage page) {
		return getExcerpt(page, true);
	}

	public static String getExcerpt(AbstractPage page, boolean includeDraft) {
		// The excerpt macro is looked up on the page object itself, not on the draft, and its body
		// is rendered in the page's context. With no such macro, or after a logged render error,
		// the draft-aware object's own excerpt is returned, or an empty string when that object is
		// null.
		ContentEntityObject ceo = includeDraft ? getContentForCurrentUser(page) : page;
		try {
			if (MacroParser.hasMacro(page, "excerpt")) {
				return Confluence.render(MacroParser.firstMacro(page, "excerpt").getBodyText(), page);
			}
		} catch (XhtmlException e) {
			BravelixLog.logError("Failed to extract excerpt from " + page, e);
		}
		return ceo == null ? "" : ceo.getExcerpt();
	}

	public static String getHomePageCrumbTitle() {
		// "dashboard" is kept without a space check, while any other key with no matching space is
		// cleared. An unset key or "siteHomepage" then falls back to the site home space. If the
		// resulting key names no space, the dashboard title is shown; otherwise the space name is.
		String homeSpace = Confluence.getUserHomeSpaceKey();
		if (!"dashboard".equals(homeSpace) && Confluence.getSpace(homeSpace) == null) {
			homeSpace = null;
		}
		if (!BravelixString.isSet(homeSpace) || "siteHomepage".equals(homeSpace)) {
			homeSpace = Confluence.getSiteHomeSpaceKey();
		}
		if (Confluence.getSpace(homeSpace) == null) {
			return Confluence.getText("title.dashboard");
		} else {
			return Confluence.getSpaceName(homeSpace);
		}
	}

	public static Page getLastDepthFirstNode(Page parent) {
		if (parent == null) {
			return null;
		}
		// Descends through the last visible child at each level until a page has none. That page
		// is the final node of the subtree in depth-first order, and it is the parent itself when
		// the parent has no visible children.
		Page last = (Page) new BravelixList(getChildren(parent)).last();
		if (last != null) {
			return ThemePress.getLastDepthFirstNode(last);
		} else {
			return parent;
		}
	}

	protected static long getLastSafeId() {
		return lastSafeId;
	}

	/**
	 * Depth-first successor: the first visible child, else the next sibling, else the next sibling
	 * of the nearest ancestor that has one. Null means the page is the last in the tree.
	 */
	public static Page getNextPage(Page page) {
		Page result = null;
		result = (Page) new BravelixList(ThemePress.getChildren(page)).first();
		if (result != null) {
			return result;
		}
		result = ThemePress.getOlderSibling(page);
		if (result != null) {
			return result;
		}
		Page parent = Confluence.getParent(page);
		if (parent == null) {
			return null;
		}
		// Climbs one level per pass until an ancestor with a following sibling is found or the top
		// of the tree is passed.
		do {
			result = ThemePress.getOlderSibling(parent);
			if (result != null) {
				return result;
			}
			parent = Confluence.getParent(parent);
		} while (parent != null);
		return null;
	}

	public static Page getOlderSibling(Page page) {
		// "Older" means placed after the page in getSiblings order; getYoungerSibling uses the one
		// placed before it.
		return (Page) getSiblings(page).after(page);
	}

	public static List getOlderSiblings(Page page) {
		return getSiblings(page).objectsAfter(page);
	}

	public static AbstractPage getPageForDraft(Draft draftPage) {
		return draftPage == null ? null : Confluence.getPageOrBlogPost(draftPage.getPageId());
	}

	public static String getPageNumber(AbstractPage page) {
		// Blog posts, historical versions, pages with numbering switched off, pages outside the
		// space home page's subtree and the home page itself all get an empty prefix.
		if (!Confluence.isPage(page) || Confluence.isHistorical(page)) {
			return "";
		}
		Page pageObject = (Page) page;
		BravelixThemeSettings settings = BravelixThemeSettings.getSettings(pageObject);
		// Numbering is on when either the page-level check or the theme setting enables it.
		boolean showPageNumbers = BravelixThemeSettings.isPageNumbersEnabled(page) || settings.getShowPageNumbers();
		if (!showPageNumbers) {
			return "";
		}
		if (!Confluence.isPageInSubtree(pageObject, Confluence.getSpaceHomePage(pageObject))
				|| Confluence.isHomePage(pageObject)) {
			return "";
		}
		StringBuilder pageNumber = new StringBuilder();
		List ancestorPages = Confluence.getAncestors(pageObject);
		Iterator iter = ancestorPages.iterator();
		Page stopPage = Confluence.getSpaceHomePage(pageObject);
		while (iter.hasNext()) {
			Page ancestorPage = (Page) iter.next();
			// Ancestors above the space home page and the home page itself are skipped, so numbering
			// starts below the home page.
			if (!Confluence.isPageInSubtree(ancestorPage, stopPage) || Confluence.isHomePage(ancestorPage)) {
				continue;
			}
			// Each kept ancestor adds its position among its siblings followed by the delimiter,
			// and the page's own position ends the number. With delimiter ".", separator " " and
			// positions 2 then 3, the result is "2.3 ", or "2.3. " when the number should end with
			// the delimiter.
			pageNumber.append(Integer.toString(ThemePress.getSiblings(ancestorPage).position(ancestorPage)));
			pageNumber.append(settings.getPageNumberDelimiter());
		}
		pageNumber.append(Integer.toString(ThemePress.getSiblings(pageObject).position(pageObject)));
		if (settings.shouldPageNumberEndWithDelimiter()) {
			pageNumber.append(settings.getPageNumberDelimiter());
		}
		pageNumber.append(settings.getPageNumberSeparator());
		return pageNumber.toString();
	}

	public static List<AbstractPage> getPagesForUser(List<AbstractPage> pages) {
		return pages;
	}

	public static Page getPreviousPage(Page page) {
		Page result = null;
		// Depth-first predecessor: the deepest last node under the previous sibling, else the
		// parent; a top-level page with no previous sibling gives whatever getParent returns.
		result = ThemePress.getYoungerSibling(page);
		if (result != null) {
			return ThemePress.getLastDepthFirstNode(result);
		}
		return Confluence.getParent(page);
	}

	public static AbstractPage getPreviousVersion(AbstractPage page) {
		return (AbstractPage) Confluence.getPageManager().getPreviousVersion(page);
	}

	public static String getRedirectURL(String pageKey) {
		BravelixPage redirectPage = BravelixPage.get(pageKey);
		return redirectPage == null ? null : redirectPage.getRedirectPageURL();
	}

	public static BravelixList getSiblings(Page page) {
		if (page == null) {
			return new BravelixList();
		}
		Page parent = Confluence.getParent(page);
		// Pages without a parent are siblings of the space's top-level pages, as the page manager
		// returns them and without the canView filter applied to children.
		List<Page> list = parent == null ? getTopLevelPages(Confluence.getSpace(page)) : getChildren(parent);
		return new BravelixList(list);
	}

	public static String getThemePluginLocation() {
		// Sits under getConfigLocation as a "themes" folder. It is created when missing, failures
		// are logged, and the path is returned either way.
		String themePluginLocation = ThemePress.getConfigLocation() + BravelixFile.separator() + "themes";
		try {
			BravelixFile.ensurePathExists(themePluginLocation);
		} catch (IOException e) {
			BravelixLog.logError("Unable to create theme plugin location: " + themePluginLocation, e);
		}
		return themePluginLocation;
	}

	public static String getThemeResourcePath() {
		return Confluence.getContextPath() + "/download/resources/com.bravelix.theme:bravelix-theme/theme";
	}

	public static ThirdPartyPluginLicenseStorageManager getThirdPartyPluginLicenseStorageManager() {
		// Fetches the component registered under this bean name from the Spring container and
		// casts it; the cast fails if the bean has another type.
		return (ThirdPartyPluginLicenseStorageManager) ContainerManager.getComponent("thirdPartyPluginLicenseStorageManager");
	}

	public static String getTitle(AbstractPage page) {
		return getTitle(page, true);
	}

	public static String getTitle(AbstractPage page, boolean includeDraft) {
		return getTitle(page, includeDraft, true);
	}

	/**
	 * The optional page-number prefix from getPageNumber already ends with the separator, so the
	 * title follows it directly; a null page gives an empty string.
	 */
	public static String getTitle(AbstractPage page, boolean includeDraft, boolean includePageNumber) {
		if (page == null) {
			return "";
		}
		return (includePageNumber ? ThemePress.getPageNumber(page) : "") + ThemePress.getTitleUnadorned(page, includeDraft);
	}

	public static String getTitleUnadorned(AbstractPage page) {
		return getTitleUnadorned(page, true);
	}

	public static String getTitleUnadorned(AbstractPage page, boolean includeDraft) {
		if (page == null) {
			return "";
		}
		// The draft's title replaces the saved page title when includeDraft is set and the handler
		// reports a draft.
		Draft draft = includeDraft ? getDraft(page) : null;
		return draft == null ? page.getTitle() : draft.getTitle();
	}

	public static List<Page> getTopLevelPages(Space space) {
		if (space == null) {
			return new ArrayList<Page>();
		}
		return Confluence.getPageManager().getTopLevelPages(space);
	}

	public static Page getYoungerSibling(Page page) {
		return (Page) getSiblings(page).before(page);
	}

	public static List getYoungerSiblings(Page page) {
		return getSiblings(page).objectsBefore(page);
	}

	public static ZenDraftHandler getZenDraftHandler() {
		return ZenDraftHandler.getHandler();
	}

	public static List<BravelixThemeModuleDescriptor> getZenPluginModules() {
		// Only enabled modules of the Bravelix theme descriptor class are returned;
		// getZenPluginResourceLocations and isPluginResponsibleForPageRendering both iterate over
		// this list.
		return Confluence.getPluginAccessor().getEnabledModuleDescriptorsByClass(BravelixThemeModuleDescriptor.class);
	}

	public static List<String> getZenPluginResourceLocations() {
		List<String> result = new ArrayList<String>();
		for (BravelixThemeModuleDescriptor descriptor : ThemePress.getZenPluginModules()) {
			String resourceLocation = descriptor.getZenResourceLocation();
			// Descriptors without a resource location are skipped, so the list holds only set
			// locations.
			if (BravelixString.isSet(resourceLocation)) {
				result.add(resourceLocation);
			}
		}
		return result;
	}

	public static String getZenVersion() {
		return ThemeResourceServlet.getZenPlugin().getPluginInformation().getVersion();
	}

	public static boolean hasDraft(AbstractPage page) {
		return page != null && getDraftHandler(page).hasDraft(page);
	}

	public static boolean hasLogo(String spaceKey) {
		SpaceLogo logo = Confluence.getSpaceManager().getLogoForSpace(spaceKey);
		// A space logo counts only when the space has not disabled logos and the logo is custom. A
		// global logo counts unless the theme overrides it, global logos are disabled, or it is
		// the default logo.
		if (!logo.isGlobalLogo()) {
			return !Confluence.getSettingsManager().getSpaceSettings(spaceKey).isDisableLogo() && logo.isCustomLogo();
		}
		// must be a global logo
		if (BravelixThemeSettings.getSettings(spaceKey).themeOverridesGlobalLogo()) {
			return false;
		}
		return !Confluence.getSettingsManager().getGlobalSettings().isDisableLogo() && !logo.isDefaultLogo();
	}

	/**
	 * The layout page ".bravelix.layout" also counts as an architect page.
	 */
	public static boolean isArchitectPage(AbstractPage page) {
		return page.getTitle().startsWith(".bravelix");
	}

	public static boolean isBravelix(AbstractPage page) {
		return isBravelix(Confluence.getSpace(page));
	}

	public static boolean isBravelix(Space space) {
		return space != null && isBravelix(space.getKey());
	}

	public static boolean isBravelix(String spaceKey) {
		if (spaceKey == null) {
			return false;
		}
		// True only when the space's theme module key is exactly "bravelix-theme".
		return "bravelix-theme".equals(Confluence.getThemeManager().getSpaceTheme(spaceKey).getModuleKey());
	}

	public static boolean isBravelixVersionAtLeast(String versionOrBetter) {
		// Compares the version strings as text with String.compareTo, character by character, not
		// as numbers.
		return getZenVersion().compareTo(versionOrBetter) >= 0;
	}

	public static boolean isLayoutPage(AbstractPage page) {
		// Exact title match, unlike isArchitectPage, which accepts any title with the prefix.
		return page.getTitle().equals(".bravelix.layout");
	}

	public static boolean isPerformanceOptimized() {
		return BravelixThemeSettings.isPerformanceOptimized();
	}

	public static boolean isPluginResponsibleForPageRendering(AbstractPage page) {
		// Returns true as soon as any enabled theme module's plugin claims the page's storage
		// format; modules without a plugin are skipped.
		for (BravelixThemeModuleDescriptor bravelixThemeModuleDescriptor : getZenPluginModules()) {
			BravelixThemePlugin plugin = bravelixThemeModuleDescriptor.getModule();
			if (plugin != null && plugin.overrideStorageFormatForPage(page)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isProfilingOn() {
		return profilingOn;
	}

	public static boolean isUsingAdhocWorkflows(String spaceKey) {
		// Adhoc workflows are detected by the presence of "states-vector-" followed by the space
		// key in the index. From Confluence 5.2 on, the Lucene 4 field check is used; before that,
		// the Lucene 3 term lookup.
		final String workflowIndicator = "states-vector-" + spaceKey;

		return (Boolean) Confluence.getLuceneConnection().withReader(new ILuceneConnection.ReaderAction() {
			public Object perform(IndexReader reader) throws IOException {
				return Confluence.isConfluenceVersionAtLeast("5.2") ? Lucene4.fieldExists(workflowIndicator)
						: Lucene3.isSearchTermInIndex(workflowIndicator);
			}
		});
	}

	public static boolean isWatchingAncestors(Page page) {
		return isWatchingAncestors(Confluence.getUser(), page);
	}

	public static boolean isWatchingAncestors(User user, Page page) {
		// A user who watches the page directly is reported as not watching through ancestors.
		// Otherwise the result is true if the page tree of any ancestor is watched.
		if (Confluence.isWatching(user, page))
			return false;
		List<Page> ancestors = Confluence.getAncestors(page);
		for (Page ancestor : ancestors) {
			if (isWatchingPageTree(user, ancestor)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isWatchingPageTree(Page page) {
		return isWatchingPageTree(Confluence.getUser(), page);
	}

	public static boolean isWatchingPageTree(User user, Page page) {
		return PageTreeWatch.isWatchingPageTree(user, page);
	}

	/**
	 * A page-level left width, given as a percentage, overrides the theme widths. Otherwise the
	 * theme's three-column left width is used when both side columns exist, or its two-column
	 * width when only the left one does. The result is the rounded share of the available canvas:
	 * 25 of 960 gives 240.
	 */
	public static int leftColumnWidth(AbstractPage page, boolean hasLeft, boolean hasRight) throws XhtmlException {
		if (!hasLeft) {
			return 0;
		}
		BravelixPageSettings pageSettings = BravelixArchitect.getBravelixPageSettings(page);
		float leftColumnWidth = 0.0f;
		if (BravelixString.isSet(pageSettings.getColumnWidthLeft())) {
			leftColumnWidth = BravelixNumber.parseFloat(pageSettings.getColumnWidthLeft());
		} else {
			BravelixThemeSettings settings = BravelixThemeSettings.getSettings(page);
			leftColumnWidth = hasLeft && hasRight ? settings.getThreeColumnLeftColumnWidth() : settings.getTwoColumnColumnWidth();
		}
		return Math.round(leftColumnWidth * ThemePress.availableCanvasWidth(page) / 100.0f);
	}

	public static int mainColumnWidth(AbstractPage page, boolean hasLeft, boolean hasRight) throws XhtmlException {
		// The main column takes whatever remains: 960 available minus 240 left and 192 right gives
		// 528. Each width call reloads the settings and recomputes the available width.
		return ThemePress.availableCanvasWidth(page) - ThemePress.leftColumnWidth(page, hasLeft, hasRight)
				- ThemePress.rightColumnWidth(page, hasLeft, hasRight);
	}

	public static void mergeColumnFromLayers(StringBuilder result, AbstractPage pressPage, List<MacroDefinition> pageColumns,
			List<MacroDefinition> layoutColumns, String columnPlacement) throws XhtmlException, XMLStreamException {
		// The last layout column whose "column" parameter matches the placement is used, and an
		// empty placement matches columns with no placement set. Without a matching layout column
		// nothing is appended for this placement, even if the page has that column.
		MacroDefinition layoutColumn = null;
		for (MacroDefinition macro : layoutColumns) {
			String thisPlacement = MacroParser.getStringParameter(macro, "column");
			if ((!BravelixString.isSet(columnPlacement) && !BravelixString.isSet(thisPlacement))
					|| columnPlacement.equals(thisPlacement)) {
				layoutColumn = macro;
			}
		}
		if (layoutColumn == null) {
			return;
		}
		MacroDefinition pageColumn = null;
		for (MacroDefinition macro : pageColumns) {
			String thisPlacement = MacroParser.getStringParameter(macro, "column");
			if ((!BravelixString.isSet(columnPlacement) && !BravelixString.isSet(thisPlacement))
					|| columnPlacement.equals(thisPlacement)) {
				pageColumn = macro;
			}
		}
		// A page without this column still gets the layout's blocks, which are merged into an
		// empty placeholder column with id 0 and the requested placement.
		if (pageColumn == null) {
			MacroBody contentBody = new RichTextMacroBody("");
			Map<String, String> columnParameters = new HashMap<String, String>();
			columnParameters.put("id", "0");
			columnParameters.put("column", columnPlacement);
			pageColumn = new MacroDefinition("content-column", contentBody, null, columnParameters);
		}
		MacroDefinition mergedColumn = mergeColumns(pressPage, pageColumn, layoutColumn);
		if (mergedColumn != null) {
			result.append(Confluence.macroToStorageFormat(mergedColumn, pressPage));
		}
	}

	public static MacroDefinition mergeColumns(AbstractPage pressPage, MacroDefinition pageColumn, MacroDefinition layoutColumn)
			throws XhtmlException, XMLStreamException {
		// The merged body holds layout blocks positioned "top", then every page block, then layout
		// blocks positioned "bottom". Layout blocks with any other position, or none, are left
		// out.
		StringBuilder result = new StringBuilder();
		List<MacroDefinition> layoutMacros = layoutColumn == null ? new ArrayList<MacroDefinition>()
				: MacroParser.extractMacrosFromStorageFormat(pressPage, layoutColumn.getBodyText(), "content-block");
		for (MacroDefinition macro : layoutMacros) {
			if ("top".equals(MacroParser.getStringParameter(macro, "position"))) {
				ThemePress.appendLayoutMacroAsStorageFormat(result, macro, pressPage);
			}
		}
		List<MacroDefinition> pageMacros = pageColumn == null ? new ArrayList<MacroDefinition>()
				: MacroParser.extractMacrosFromStorageFormat(pressPage, pageColumn.getBodyText(), "content-block");
		for (MacroDefinition macro : pageMacros) {
			result.append(Confluence.macroToStorageFormat(macro, pressPage));
		}
		for (MacroDefinition macro : layoutMacros) {
			if ("bottom".equals(MacroParser.getStringParameter(macro, "position"))) {
				ThemePress.appendLayoutMacroAsStorageFormat(result, macro, pressPage);
			}
		}
		MacroBody contentBody = new RichTextMacroBody(result.toString());
		Map<String, String> columnParameters = new HashMap<String, String>();
		// The id and placement come from the page column and the width from the layout column, so
		// the layout decides the width.
		columnParameters.put("id", MacroParser.getStringParameter(pageColumn, "id"));
		columnParameters.put("width", MacroParser.getStringParameter(layoutColumn, "width"));
		columnParameters.put("column", MacroParser.getStringParameter(pageColumn, "column"));
		MacroDefinition mergedColumn = new MacroDefinition("content-column", contentBody, null, columnParameters);
		MacroParser.setParameters(mergedColumn, columnParameters, pressPage);
		mergedColumn.setBody(contentBody);
		return mergedColumn;
	}

	public static void mergeLayers(StringBuilder result, AbstractPage pressPage, MacroDefinition pageLayer,
			MacroDefinition layoutLayer) throws XhtmlException, XMLStreamException {
		List<MacroDefinition> pageColumns = MacroParser.extractMacrosFromStorageFormat(pressPage, pageLayer.getBodyText(),
				"content-column");
		List<MacroDefinition> layoutColumns = MacroParser.extractMacrosFromStorageFormat(pressPage, layoutLayer.getBodyText(),
				"content-column");
		StringBuilder columnBuffer = new StringBuilder();
		// Columns are written left, centre (empty placement), then right, whatever their order in
		// either layer.
		mergeColumnFromLayers(columnBuffer, pressPage, pageColumns, layoutColumns, "left");
		mergeColumnFromLayers(columnBuffer, pressPage, pageColumns, layoutColumns, "");
		mergeColumnFromLayers(columnBuffer, pressPage, pageColumns, layoutColumns, "right");
		// The clone keeps the page layer's name and parameters; only its body is replaced with the
		// merged columns before rendering.
		MacroDefinition layerMacro = MacroParser.clone(pageLayer);
		layerMacro.setBody(new RichTextMacroBody(columnBuffer.toString()));
		result.append(Confluence.render(layerMacro, pressPage));
	}

	public static Attachment parseAttachment(String kwSyntax, AbstractPage page) {
		if (!BravelixString.isSet(kwSyntax)) {
			return null;
		}

		// Accepted forms are "file", "Title^file" and "SPACE:Title^file", each optionally wrapped
		// in square brackets. The greedy groups split at the last "^" and then at the last ":":
		// "DOC:Guide^a^b.png" looks for attachment "b.png" on page "Guide^a" in space DOC.
		Matcher titleMatcher = Pattern.compile("^\\[(.*)]$").matcher(kwSyntax.trim());
		if (titleMatcher.find()) {
			kwSyntax = titleMatcher.group(1);
		}

		titleMatcher = Pattern.compile("(.*)\\^(.+)").matcher(kwSyntax);
		if (titleMatcher.find()) {
			String pageTitlePart = titleMatcher.group(1);
			String attachmentTitle = titleMatcher.group(2);

			titleMatcher = Pattern.compile("(.*):(.+)").matcher(pageTitlePart);
			if (titleMatcher.find()) {
				return Confluence.getAttachment(Confluence.getPage(titleMatcher.group(1), titleMatcher.group(2)),
						attachmentTitle);
			} else {
				// Without a space prefix, the title is looked up in the given page's space.
				return Confluence.getAttachment(Confluence.getPage(Confluence.getSpaceKey(page), pageTitlePart),
						attachmentTitle);
			}
		} else {
			// With no "^", the whole text is taken as an attachment name on the given page.
			return Confluence.getAttachment(page, kwSyntax);
		}

	}

	public static void publish(AbstractPage page, String versionComment, boolean notifyWatchers) throws Exception {
		getDraftHandler(page).publish(page, versionComment, notifyWatchers);
	}

	public static void publish(String pageId, String versionComment, boolean notifyWatchers) throws Exception {
		// The handler is chosen from the space of the page loaded by this id.
		getDraftHandler(Confluence.getPageOrBlogPost(pageId)).publish(pageId, versionComment, notifyWatchers);
	}

	public static Page randomChild(Page parent, List<String> labels, Page lastSelected) {
		if (parent == null) {
			return null;
		}
		// Only visible children that match the labels are candidates. No candidate gives null, and
		// a single candidate is returned even if it is lastSelected.
		List selections = ThemePress.getChildren(parent);
		selections = Confluence.filterByLabels(selections, labels);
		if (selections.size() < 1) {
			return null;
		}
		if (selections.size() == 1) {
			return (Page) selections.get(0);
		}
		Page candidate = lastSelected;
		Random number = new Random();
		// With two or more candidates, it draws until the pick is a different object from
		// lastSelected. When lastSelected is null or not among the candidates, the first draw is
		// kept.
		while (candidate == lastSelected) {
			int selector = number.nextInt(selections.size());
			candidate = (Page) selections.get(selector);
		}
		return candidate;
	}

	public static String render(AbstractPage pressPage) {
		return render(pressPage, true);
	}

	public static String render(AbstractPage pressPage, String pageIdRenderContext) {
		return render(pressPage, Confluence.getPageOrBlogPost(pageIdRenderContext));
	}

	public static String render(AbstractPage pressPage, AbstractPage pageRenderContext) {
		return render(pressPage, pageRenderContext, true);
	}

	/**
	 * Renders the body in the context page, which defaults to the page itself. checkDraftData
	 * chooses the current user's draft body through getBodyAsString.
	 */
	public static String render(AbstractPage pressPage, AbstractPage pageRenderContext, boolean checkDraftData) {
		if (pressPage == null) {
			return "";
		}
		if (pageRenderContext == null) {
			pageRenderContext = pressPage;
		}
		return Confluence.render(ThemePress.getBodyAsString(pressPage, checkDraftData), pageRenderContext);
	}

	public static String render(AbstractPage pressPage, boolean checkDraftData) {
		return render(pressPage, pressPage, checkDraftData);
	}

	public static String render(long pageId) {
		return render(pageId, true);
	}

	public static String render(long pageId, boolean checkDraftData) {
		// Id and title overloads look the page up first; a lookup that finds nothing reaches the
		// null check and returns an empty string.
		return render(Confluence.getPageOrBlogPost(pageId), checkDraftData);
	}

	public static String render(String spaceKey, String pageTitle) {
		return render(spaceKey, pageTitle, true);
	}

	public static String render(String spaceKey, String pageTitle, boolean checkDraftData) {
		return render(Confluence.getPage(spaceKey, pageTitle), checkDraftData);
	}

	public static String renderBravelixMenu(AbstractPage pressPage, String pageId) throws XhtmlException, XMLStreamException {
		if (pressPage == null) {
			return "";
		}
		AbstractPage pageRenderContext = Confluence.getPageOrBlogPost(pageId);

		if (pageRenderContext == null) {
			pageRenderContext = pressPage;
		}

		// Pages without section macros are rendered whole. Otherwise the first zen-section is
		// rendered from the cached section content, and each later section is rendered as its own
		// macro.
		PageSection pageSection = PageSection.forPageFromCache(pressPage);
		if (!pageSection.hasPageSectionMacros()) {
			return ThemePress.render(pressPage, pageRenderContext);
		}

		StringBuilder result = null;
		for (MacroDefinition sectionDefinition : MacroParser.extractMacros(pressPage, "zen-section")) {
			if (result == null) {
				result = new StringBuilder();
				result.append(Confluence.render(pageSection.sectionContent(sectionDefinition), pageRenderContext));
			} else {
				result.append(Confluence.render(sectionDefinition, pageRenderContext));
			}
		}
		return result.toString();
	}

	public static String renderPluginResourceWithVelocityContext(String resourcePath, Context context) throws IOException {
		// In developer mode the template text is read from the server file location and rendered
		// directly. Otherwise the path, given a leading slash, is rendered as a Velocity template
		// resource.
		if (ExternalDevelopmentMode.isDeveloperMode()) {
			String fileLocation = ThemeResourceServlet.getServerFileLocation(resourcePath);
			String text = BravelixFile.readFile(fileLocation);
			return VelocityUtils.getRenderedContent(text, context);
		} else {
			if (!resourcePath.startsWith("/")) {
				resourcePath = "/" + resourcePath;
			}
			return VelocityUtils.getRenderedTemplate(resourcePath, context);
		}
	}

	/**
	 * Output order is: layout layers with position "top", then page layers, then "merge" layout
	 * layers from index count onward, then "bottom" layout layers, then the layout macro if there
	 * is one. Page layer n is merged with the n-th "merge" layout layer; page layers past the
	 * number of merge layers are rendered unmerged, and so are merge layers past the number of
	 * page layers.
	 */
	public static String renderWithLayout(AbstractPage pressPage, Page layoutPage) throws XhtmlException, XMLStreamException {
		if (pressPage == null) {
			return "";
		}
		if (layoutPage == null) {
			BravelixLog.logWarning("Attempted to render " + pressPage + " with a null layout page. Rendering nothing in response.");
			return "";
		}

		StringBuilder result = new StringBuilder();

		PageWrapper layoutWrapper = PageWrapper.get(layoutPage);
		List<MacroDefinition> layoutLayerMacros = layoutWrapper.getLayerMacros();
		for (MacroDefinition layoutLayer : layoutLayerMacros) {
			if ("top".equals(MacroParser.getStringParameter(layoutLayer, "position"))) {
				ThemePress.appendLayoutMacroAsRendered(result, layoutLayer, pressPage);
			}
		}
		List<MacroDefinition> mergeLayers = new ArrayList<MacroDefinition>();
		for (MacroDefinition layoutLayer : layoutLayerMacros) {
			if ("merge".equals(MacroParser.getStringParameter(layoutLayer, "position"))) {
				mergeLayers.add(layoutLayer);
			}
		}

		PageWrapper pageWrapper = PageWrapper.get(pressPage);
		List<MacroDefinition> pageLayerMacros = pageWrapper.getLayerMacros();
		// A page with no layer macros is treated as one default layer wrapping its whole body, so
		// it still merges with the first "merge" layout layer.
		if (pageLayerMacros.isEmpty()) {
			pageLayerMacros = new ArrayList<MacroDefinition>();
			pageLayerMacros.add(defaultLayerMacroForContent(pressPage));
		}
		int count = 0;
		// Page layers and merge layers are paired by index: with 3 page layers and 2 merge layers,
		// layers 0 and 1 are merged, layer 2 is rendered alone, and count ends at 3.
		for (MacroDefinition pageLayer : pageLayerMacros) {
			if (count < mergeLayers.size()) {
				ThemePress.mergeLayers(result, pressPage, pageLayer, mergeLayers.get(count));
			} else {
				result.append(Confluence.render(pageLayer, pressPage));
			}
			count += 1;
		}
		// Appends every "merge" layout layer whose index is at or past the number of page layers.
		for (int i = count; i < mergeLayers.size(); i++) {
			MacroDefinition layoutLayer = mergeLayers.get(i);
			appendLayoutMacroAsRendered(result, layoutLayer, pressPage);
		}
		for (MacroDefinition layoutLayer : layoutLayerMacros) {
			if ("bottom".equals(MacroParser.getStringParameter(layoutLayer, "position"))) {
				ThemePress.appendLayoutMacroAsRendered(result, layoutLayer, pressPage);
			}
		}
		if (layoutWrapper.hasLayoutMacro()) {
			// The layout page's own layout macro, when present, is rendered last in the page's
			// context.
			result.append(Confluence.render(layoutWrapper.getLayoutMacro(), pressPage));
		}
		return result.toString();
	}

	public static String renderWithVelocityContext(String resourcePath, Context context) throws IOException {
		String theme = "";
		// The first "/", or failing that the platform separator, splits a leading theme segment,
		// separator included, from the rest. The two parts are rejoined and resolved through
		// getServerFileLocation.
		int split = resourcePath.indexOf("/");
		if (split == -1) {
			split = resourcePath.indexOf(BravelixFile.separator());
		}
		if (split != -1) {
			theme = resourcePath.substring(0, split + 1);
			resourcePath = resourcePath.substring(split + 1);
		}
		String path = theme + resourcePath;
		String fileLocation = ThemeResourceServlet.getServerFileLocation(path);

		// In developer mode the resolved file is read and its text rendered. Otherwise the
		// resolved location is handed to Velocity as a template name.
		if (ExternalDevelopmentMode.isDeveloperMode()) {
			String text = BravelixFile.readFile(fileLocation);
			return VelocityUtils.getRenderedContent(text, context);
		} else {
			return VelocityUtils.getRenderedTemplate(fileLocation, context);
		}
	}

	public static String replaceSafeIds(String result) {
		// Occurrences are replaced one at a time from the left, each with a fresh safeId. Because
		// safeId waits for a new millisecond when needed, many placeholders cost roughly a
		// millisecond each.
		while (result.contains("$safeId")) {
			int replaceSpot = result.indexOf("$safeId");
			result = result.substring(0, replaceSpot) + safeId() + result.substring(replaceSpot + "$safeId".length());
		}
		return result;
	}

	/**
	 * Mirrors leftColumnWidth with the right-hand settings: 20 of 960 available gives 192.
	 */
	public static int rightColumnWidth(AbstractPage page, boolean hasLeft, boolean hasRight) throws XhtmlException {
		if (!hasRight) {
			return 0;
		}
		BravelixPageSettings pageSettings = BravelixArchitect.getBravelixPageSettings(page);
		float rightColumnWidth = 0.0f;
		if (BravelixString.isSet(pageSettings.getColumnWidthRight())) {
			rightColumnWidth = BravelixNumber.parseFloat(pageSettings.getColumnWidthRight());
		} else {
			BravelixThemeSettings settings = BravelixThemeSettings.getSettings(page);
			rightColumnWidth = hasLeft && hasRight ? settings.getThreeColumnRightColumnWidth() : settings.getTwoColumnColumnWidth();
		}
		return Math.round(rightColumnWidth * ThemePress.availableCanvasWidth(page) / 100.0f);
	}

	public synchronized static String safeId() {
		return ThemePress.safeId("");
	}

	public synchronized static String safeId(String key) {
		// The id is the current epoch millisecond count reduced modulo 1471228928, so values
		// repeat after that many milliseconds. If it equals the last id, the loop sleeps 1 ms and
		// retries, ignoring interrupts. Both overloads lock the class, so two consecutive calls
		// never return the same number.
		long id = new Date().getTime() % 1471228928L;
		while (id == ThemePress.getLastSafeId()) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				// Do nothing
			}
			id = new Date().getTime() % 1471228928L;
		}
		ThemePress.setLastSafeId(id);
		// The key is only a prefix: safeId("tab") gives "tab" followed by the digits, and safeId()
		// gives the digits alone.
		return key + String.valueOf(id);
	}

	public static void save(AbstractPage page, String body, String comment, boolean notifyWatchers, boolean useDraft)
			throws Exception {
		// With useDraft false, ignoreDrafts is true and the drafts-disabled handler receives the
		// body; otherwise the handler is chosen as for any draft call.
		getDraftHandler(Confluence.getSpaceKey(page), !useDraft).createDraft(page, body, comment, notifyWatchers);
	}

	public static void saveCreationDatePreservingDraft(AbstractPage page, Date newCreationDate) {
		getDraftHandler(page).saveCreationDatePreservingDraft(page, newCreationDate);
	}

	public static void saveTitlePreservingDraft(AbstractPage page, String newTitle) {
		getDraftHandler(page).saveTitlePreservingDraft(page, newTitle);
	}

	protected static void setLastSafeId(long lastSafeId) {
		ThemePress.lastSafeId = lastSafeId;
	}

	public static void setPerformanceProfiling(boolean newState) {
		// Shared by every caller of this class; startTimestamp, stopTimestamp and timestamp read
		// it each time.
		profilingOn = newState;
	}

	public static boolean shouldShowSpaceSidebar(String spaceKey) {
		// An unset value hides the sidebar. The three named values limit it to Confluence
		// administrators, space administrators or logged-in users, and any other non-empty value
		// shows it to everyone.
		String showRestriction = BravelixThemeSettings.getSettings(spaceKey).get("zenShowSpaceSidebar");
		if (!BravelixString.isSet(showRestriction)) {
			return false;
		}
		if ("Confluence Administrators".equals(showRestriction)) {
			return Confluence.isConfluenceAdministrator();
		}
		if ("Space Administrators".equals(showRestriction)) {
			return Confluence.canAdministerSpace(spaceKey);
		}
		if ("Known Users".equals(showRestriction)) {
			return !Confluence.isAnonymousUser();
		}
		return true;
	}

	public static Calendar startTimestamp(String message) {
		// Returns null when profiling is off; stopTimestamp then returns before reading the
		// calendar, as long as profiling is still off.
		if (!ThemePress.isProfilingOn()) {
			return null;
		}
		Calendar aCal = Calendar.getInstance();
		// Time fields are printed without padding, so 09:05:03.007 appears as 9:5:3.7.
		System.out.println("Zen timer start: " + aCal.get(Calendar.HOUR_OF_DAY) + ":" + aCal.get(Calendar.MINUTE) + ":"
				+ aCal.get(Calendar.SECOND) + "." + aCal.get(Calendar.MILLISECOND) + ": " + message);
		return aCal;
	}

	public static void stopTimestamp(String message, Calendar aCal) {
		if (!ThemePress.isProfilingOn()) {
			return;
		}
		Calendar aNewCal = Calendar.getInstance();
		System.out.print("Zen timer stop:  " + aNewCal.get(Calendar.HOUR_OF_DAY) + ":" + aNewCal.get(Calendar.MINUTE) + ":"
				+ aNewCal.get(Calendar.SECOND) + "." + aNewCal.get(Calendar.MILLISECOND) + ": " + message);
		// Elapsed time is the millisecond difference between the start calendar and now.
		System.out.println(" (" + (aNewCal.getTimeInMillis() - aCal.getTimeInMillis()) + "ms)");
	}

	public static String timeZoneCaption(TimeZone timeZone) {
		String key = timeZone.getMessageKey();
		// getText returning the key unchanged is taken to mean no translation, so the raw time
		// zone id is shown. Otherwise the caption combines the display offset with the translated
		// name.
		if (key.equals(Confluence.getText(key))) {
			return timeZone.getID();
		}
		return Confluence.getText("time.zone.caption", new Object[] { timeZone.getDisplayOffset(), Confluence.getText(key) });
	}

	public static String timeZoneCaptionDefault(TimeZone defaultTimeZone) {
		// Wraps the normal caption in the server-default message, so both captions follow the same
		// fallback to the raw id.
		return Confluence.getText("time.zone.server.default", new Object[] { ThemePress.timeZoneCaption(defaultTimeZone) });
	}

	public static void timestamp(String message) {
		if (!ThemePress.isProfilingOn()) {
			return;
		}
		Calendar aCal = Calendar.getInstance();
		System.out.println("Zen time check:  " + aCal.get(Calendar.HOUR_OF_DAY) + ":" + aCal.get(Calendar.MINUTE) + ":"
				+ aCal.get(Calendar.SECOND) + "." + aCal.get(Calendar.MILLISECOND) + ": " + message);
	}
}
