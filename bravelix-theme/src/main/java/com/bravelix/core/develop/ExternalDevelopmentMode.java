package com.bravelix.core.develop;

import com.atlassian.confluence.plugin.descriptor.ThemeModuleDescriptor;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixString;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * External development mode: the theme's files are read from a folder the developer chose
 * instead of from the plug-in jar. Templates parse them through a link in the Confluence home,
 * and their direct URL goes through the render servlet's raw file branch.
 */
public class ExternalDevelopmentMode {
	/** The link in the Confluence home that points at the external theme files. */
	protected static final String THEME_DEV_LINK = "bravelix-dev";

	/** The file every theme folder holds: the Velocity CSS that starts each bundle. */
	protected static final String THEME_MARKER_FILE = "css/velocity.css";

	public static boolean isDeveloperMode() {
		return BravelixString.isSet(ExternalDevelopmentModeSettings.shouldUseThemeDevEnv(ThemeResourceServlet.THEME_KEY))
				&& hasValidExternalFiles();
	}

	/** Designing the theme is working on its files in developer mode: the developer file lists join the bundles. */
	public static boolean isDesigning() {
		return isDeveloperMode();
	}

	public static String externalFileLocation() {
		return ExternalDevelopmentModeSettings.getExternalLocation(ThemeResourceServlet.THEME_KEY);
	}

	/**
	 * The external files as the Confluence install sees them: the link in the Confluence home,
	 * made (again) here so that it points at the current location.
	 */
	public static String confluenceInstallFileLocation() {
		File link = new File(Confluence.getConfluenceHome(), THEME_DEV_LINK);
		try {
			File target = new File(externalFileLocation());
			if (!Files.isSymbolicLink(link.toPath()) || !Files.readSymbolicLink(link.toPath()).equals(target.toPath())) {
				removeThemeDevSymLink();
				Files.createSymbolicLink(link.toPath(), target.toPath());
			}
		}
		catch (IOException ex) {
			BravelixLog.logError("Failed to link the external theme files into " + link, ex);
		}
		return THEME_DEV_LINK;
	}

	public static void removeThemeDevSymLink() {
		new File(Confluence.getConfluenceHome(), THEME_DEV_LINK).delete();
	}

	/** The URL the files of the theme are served from: the render servlet in developer mode, else the plug-in's resource. */
	public static String zenDirectURL(String themeKey) {
		if (ThemeResourceServlet.THEME_KEY.equals(themeKey) && isDeveloperMode()) {
			return ThemeResourceServlet.renderURL() + "/zenservlet";
		}
		return Confluence.getContextPath() + "/download/resources/" + themeKey + "/theme";
	}

	public static boolean hasValidExternalFiles() {
		return hasValidExternalFiles(ThemeResourceServlet.THEME_KEY);
	}

	/** The configured folder for the theme key exists and holds the theme's files. */
	public static boolean hasValidExternalFiles(String themeKey) {
		String location = ExternalDevelopmentModeSettings.getExternalLocation(themeKey);
		return BravelixString.isSet(location) && new File(location, THEME_MARKER_FILE).isFile();
	}

	/** The descriptor embeds theme files, as a Bravelix theme does. */
	public static boolean isZen(ThemeModuleDescriptor descriptor) {
		for (ResourceDescriptor resource : descriptor.getResourceDescriptors()) {
			if ("theme/".equals(resource.getName())) return true;
		}
		return false;
	}

	public static List getAvailableThemeDescriptors() {
		return new ArrayList<ThemeModuleDescriptor>(Confluence.getThemeManager().getAvailableThemeDescriptors());
	}
}
