/*
 * Resolves default text for theme page elements (menu, header, footer, layouts, column layers,
 * column and block) from a lookup key. getDefaultPageContents maps the key to a relative resource
 * path through a lazily built static map. It prefers a file at that path under the ThemePress
 * config location if one exists, and otherwise returns ThemeResourceServlet's bundled resource
 * text for the same path.
 */
package com.bravelix.architect.model;

import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.theme.util.ThemePress;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BravelixPageElementDefaults {
	protected static final String BRAVELIX_MENU_DEFAULT_FILE = "default-content/default-menu.txt";

	protected static final String BRAVELIX_HEADER_DEFAULT_FILE = "default-content/default-header.txt";
	protected static final String BRAVELIX_FOOTER_DEFAULT_FILE = "default-content/default-footer.txt";
	protected static final String BRAVELIX_LAYOUT_DEFAULT_FILE = "default-content/default-layout.txt";

	protected static final String BRAVELIX_BLOG_LAYOUT_DEFAULT_FILE = "default-content/default-blog-layout.txt";

	protected static final String BRAVELIX_1_COLUMN_LAYER = "layer-1";
	protected static final String BRAVELIX_2_COLUMN_LAYER = "layer-2";
	protected static final String BRAVELIX_2_COLUMN_LEFT_LAYER = "layer-2-left";
	protected static final String BRAVELIX_2_COLUMN_RIGHT_LAYER = "layer-2-right";
	protected static final String BRAVELIX_3_COLUMN_LAYER = "layer-3";
	protected static final String BRAVELIX_3_COLUMN_MAIN_LAYER = "layer-3-main";
	protected static final String BRAVELIX_4_COLUMN_LAYER = "layer-4";
	public static final String BRAVELIX_COLUMN = "column";
	public static final String BRAVELIX_BLOCK = "block";

	/**
	 * Filled on the first call to getPageElementResourceFiles and shared afterwards. Read it only
	 * through that synchronized method so the map is complete before use.
	 */
	static protected Map<String, String> pageElementResourceFiles;

	public static String getDefaultPageContents(String pageTitle) {
		// Keys are the exact strings registered in the map. For example, ".bravelix.menu" gives
		// default-content/default-menu.txt.
		String filePath = getPageElementResourceFiles().get(pageTitle);
		try {
			// A file at the same relative path under the config location overrides the bundled
			// default. An IOException while reading it is swallowed, so the bundled copy is
			// returned instead of failing.
			File userSuppliedDefault = new File(ThemePress.getConfigLocation(),
					filePath);
			if (userSuppliedDefault.exists())
				return BravelixFile.readFile(userSuppliedDefault);
		} catch (IOException ex) {
			// keep going.
		}
		// retrieve bravelix defaults
		return ThemeResourceServlet.themeResourceTextContents(filePath);
	}

	/**
	 * Synchronized so that two concurrent first callers cannot both see null and build separate
	 * maps. Later calls return the same instance.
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
			// Same title strings that BravelixPageMaster.isZenMaster checks for.
			pageElementResourceFiles.put(".bravelix.layout",
					BRAVELIX_LAYOUT_DEFAULT_FILE);
			pageElementResourceFiles.put(".bravelix.blog.layout",
					BRAVELIX_BLOG_LAYOUT_DEFAULT_FILE);

			// Unlike the dotted page-title keys above, the layer, column and block keys have no
			// leading dot, and each maps to a file named after its key.
			pageElementResourceFiles.put(BRAVELIX_1_COLUMN_LAYER,
					"default-content/layer-1.txt");
			pageElementResourceFiles.put(BRAVELIX_2_COLUMN_LAYER,
					"default-content/layer-2.txt");
			pageElementResourceFiles.put(BRAVELIX_2_COLUMN_LEFT_LAYER,
					"default-content/layer-2-left.txt");
			pageElementResourceFiles.put(BRAVELIX_2_COLUMN_RIGHT_LAYER,
					"default-content/layer-2-right.txt");
			pageElementResourceFiles.put(BRAVELIX_3_COLUMN_LAYER,
					"default-content/layer-3.txt");
			pageElementResourceFiles.put(BRAVELIX_3_COLUMN_MAIN_LAYER,
					"default-content/layer-3-main.txt");
			pageElementResourceFiles.put(BRAVELIX_4_COLUMN_LAYER,
					"default-content/layer-4.txt");

			pageElementResourceFiles.put(BRAVELIX_COLUMN,
					"default-content/column.txt");
			pageElementResourceFiles.put(BRAVELIX_BLOCK,
					"default-content/block.txt");

		}
		return pageElementResourceFiles;
	}

}
