package com.bravelix.core.confluence;

import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.spring.container.ContainerManager;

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
}
