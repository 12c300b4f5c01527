/*
 * Declares only public string constants and holds no state. The first two identify the space and
 * site themes. The rest name display options for pages and blog posts, such as comments, labels,
 * metadata and page numbering, and are used by other code as exact lookup keys.
 */
package com.bravelix.architect.model;

public class BravelixDesign {

	static public final String SPACE_THEME_NAME = "com.bravelix.space.theme";
	static public final String SITE_THEME_NAME = "com.bravelix.site.theme";

	/**
	 * The keys from here down share one prefix, while the two theme names above use another. Any
	 * caller matches these exact strings, so editing one changes which key it looks up.
	 */
	static public final String SPACE_KEY_FOR_MENU_KEY = "com.zenfoundation.space.key.for.menu";
	static public final String SHOW_COMMENTS = "com.zenfoundation.show.comments";
	static public final String SHOW_LABELS = "com.zenfoundation.show.labels";
	static public final String SHOW_PAGE_META_DATA = "com.zenfoundation.show.meta.data";

	static public final String SHOW_BLOG_COMMENTS = "com.zenfoundation.show.blog.comments";
	static public final String SHOW_BLOG_LABELS = "com.zenfoundation.show.blog.labels";
	static public final String SHOW_BLOG_PAGE_META_DATA = "com.zenfoundation.show.blog.meta.data";

	static public final String SHOW_PAGE_NUMBERS = "com.zenfoundation.show.page.numbers";
	static public final String PAGE_NUMBER_DELIMITER = "com.zenfoundation.page.number.delimiter";
	static public final String PAGE_NUMBER_SEPARATOR = "com.zenfoundation.page.number.separator";
	static public final String END_PAGE_NUMBERS_WITH_DELIMITER = "com.zenfoundation.end.page.numbers.with.delimiter";

}
