package com.bravelix.core.confluence;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.bravelix.core.util.BravelixString;

/**
 * The plug-in's one door to Confluence: its managers and the questions the code asks of them.
 */
public final class Confluence {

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

	public static DraftManager getDraftManager() {
		return (DraftManager) ContainerManager.getComponent("draftManager");
	}

	public static ThemeManager getThemeManager() {
		return (ThemeManager) ContainerManager.getComponent("themeManager");
	}

	// Minimal bodies for the macros (branch storage); the facade of branch content takes their place.

	public static Space getSpace(String spaceKey) {
		return BravelixString.isSet(spaceKey) ? ((SpaceManager) ContainerManager.getComponent("spaceManager")).getSpace(spaceKey) : null;
	}

	public static boolean isSpace(String spaceKey) {
		return getSpace(spaceKey) != null;
	}

	public static String getSpaceName(String spaceKey) {
		Space space = getSpace(spaceKey);
		return (space == null) ? null : space.getName();
	}

	public static Page getPage(String spaceKey, String title) {
		return (getSpace(spaceKey) == null) ? null : ((PageManager) ContainerManager.getComponent("pageManager")).getPage(spaceKey, title);
	}

	public static boolean pageHasAttachment(AbstractPage page, String fileName) {
		return page != null && ((AttachmentManager) ContainerManager.getComponent("attachmentManager")).getAttachment(page, fileName) != null;
	}

	public static User getUser() {
		return AuthenticatedUserThreadLocal.get();
	}
}
