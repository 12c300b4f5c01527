package com.bravelix.theme.model;

import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.theme.util.ThemePress;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements default values for page elements such as menu, header, footer,
 * etc.
 */
public class BravelixPageElementDefaults {
	/**
	 * These paths are relative both to the ThemePress config location and to the bundled theme
	 * resources, so one path names either copy.
	 */
	protected static final String BRAVELIX_MENU_DEFAULT_FILE = "default-content/default-menu.txt";
	protected static final String BRAVELIX_HEADER_DEFAULT_FILE = "default-content/default-header.txt";
	protected static final String BRAVELIX_FOOTER_DEFAULT_FILE = "default-content/default-footer.txt";
	protected static final String BRAVELIX_LAYOUT_DEFAULT_FILE = "default-content/default-layout.txt";
	protected static final String BRAVELIX_BANNER_DEFAULT_FILE = "default-content/default-banner.txt";
	protected static final String BRAVELIX_BLOG_LAYOUT_DEFAULT_FILE = "default-content/default-blog-layout.txt";
	public static final String BRAVELIX_MENU_ONE_LEVEL_DEFAULT_CONTENT = "default-content/default-menu-one-level.txt";
	public static final String BRAVELIX_MENU_TWO_LEVEL_DEFAULT_CONTENT = "default-content/default-menu-two-level.txt";
	public static final String BRAVELIX_MENU_PANELS_DEFAULT_CONTENT = "default-content/default-menu-panels.txt";
	protected static final String BRAVELIX_1_COLUMN_LAYER = "layer-1";
	protected static final String BRAVELIX_2_COLUMN_LAYER = "layer-2";
	protected static final String BRAVELIX_2_COLUMN_LEFT_LAYER = "layer-2-left";
	protected static final String BRAVELIX_2_COLUMN_RIGHT_LAYER = "layer-2-right";
	protected static final String BRAVELIX_3_COLUMN_LAYER = "layer-3";
	protected static final String BRAVELIX_3_COLUMN_MAIN_LAYER = "layer-3-main";
	protected static final String BRAVELIX_4_COLUMN_LAYER = "layer-4";
	public static final String BRAVELIX_LAYER = "layer";
	public static final String BRAVELIX_COLUMN = "column";
	public static final String BRAVELIX_BLOCK = "block";

	protected static Map<String, String> pageElementResourceFiles;

	/**
	 * Get default page content based on useful constants. The constants refer
	 * to either page type names or resource files.
	 * 
	 * @param pageTitle
	 *            either a resource file name or a useful constant. Examples are
	 *            .bravelix.menu and default-content/default-menu-one-level.txt
	 * @return default page content
	 */
	public static String getDefaultPageContents(String pageTitle) {
		String filePath = getPageElementResourceFiles().get(pageTitle);

		// try to use user-supplied default file
		try {
			// A file under the config location takes precedence over the bundled resource.
			File userSuppliedDefault = new File(
					ThemePress.getConfigLocation(), filePath);
			if (userSuppliedDefault.exists())
				return BravelixFile.readFile(userSuppliedDefault);
		} catch (IOException ex) {
		}

		// Reached when there is no user file or reading it threw IOException, so a read failure
		// silently falls back to the bundled copy.
		return ThemeResourceServlet.themeResourceTextContents(filePath);
	}

	/**
	 * Built lazily once and then reused. Keys are either page titles (".bravelix.*") or resource
	 * paths. The three menu paths map to themselves, so callers may pass a path directly.
	 */
	protected static synchronized Map<String, String> getPageElementResourceFiles() {
		if (pageElementResourceFiles == null) {
			pageElementResourceFiles = new HashMap<String, String>();
			pageElementResourceFiles.put(".bravelix.menu",
					BRAVELIX_MENU_DEFAULT_FILE);
			pageElementResourceFiles.put(".bravelix.header",
					BRAVELIX_HEADER_DEFAULT_FILE);
			pageElementResourceFiles.put(".bravelix.footer",
					BRAVELIX_FOOTER_DEFAULT_FILE);
			pageElementResourceFiles.put(".bravelix.banner",
					BRAVELIX_BANNER_DEFAULT_FILE);
			pageElementResourceFiles.put(".bravelix.layout",
					BRAVELIX_LAYOUT_DEFAULT_FILE);
			pageElementResourceFiles.put(".bravelix.blog.layout",
					BRAVELIX_BLOG_LAYOUT_DEFAULT_FILE);
			pageElementResourceFiles.put(BRAVELIX_MENU_ONE_LEVEL_DEFAULT_CONTENT,
					BRAVELIX_MENU_ONE_LEVEL_DEFAULT_CONTENT);
			pageElementResourceFiles.put(BRAVELIX_MENU_TWO_LEVEL_DEFAULT_CONTENT,
					BRAVELIX_MENU_TWO_LEVEL_DEFAULT_CONTENT);
			pageElementResourceFiles.put(BRAVELIX_MENU_PANELS_DEFAULT_CONTENT,
					BRAVELIX_MENU_PANELS_DEFAULT_CONTENT);
			// Layer, column and block keys expand to "default-content/<key>.txt". For example,
			// "layer-2-left" becomes "default-content/layer-2-left.txt". The plain layer key
			// gives the one-column layer.
			pageElementResourceFiles.put(BRAVELIX_LAYER,
					"default-content/" + BRAVELIX_1_COLUMN_LAYER + ".txt");
			pageElementResourceFiles.put(BRAVELIX_1_COLUMN_LAYER,
					"default-content/" + BRAVELIX_1_COLUMN_LAYER + ".txt");
			pageElementResourceFiles.put(BRAVELIX_2_COLUMN_LAYER,
					"default-content/" + BRAVELIX_2_COLUMN_LAYER + ".txt");
			pageElementResourceFiles.put(BRAVELIX_2_COLUMN_LEFT_LAYER,
					"default-content/" + BRAVELIX_2_COLUMN_LEFT_LAYER + ".txt");
			pageElementResourceFiles.put(BRAVELIX_2_COLUMN_RIGHT_LAYER,
					"default-content/" + BRAVELIX_2_COLUMN_RIGHT_LAYER + ".txt");
			pageElementResourceFiles.put(BRAVELIX_3_COLUMN_LAYER,
					"default-content/" + BRAVELIX_3_COLUMN_LAYER + ".txt");
			pageElementResourceFiles.put(BRAVELIX_3_COLUMN_MAIN_LAYER,
					"default-content/" + BRAVELIX_3_COLUMN_MAIN_LAYER + ".txt");
			pageElementResourceFiles.put(BRAVELIX_4_COLUMN_LAYER,
					"default-content/" + BRAVELIX_4_COLUMN_LAYER + ".txt");
			pageElementResourceFiles.put(BRAVELIX_COLUMN, "default-content/"
					+ BRAVELIX_COLUMN + ".txt");
			pageElementResourceFiles.put(BRAVELIX_BLOCK, "default-content/"
					+ BRAVELIX_BLOCK + ".txt");
		}
		return pageElementResourceFiles;
	}
}
