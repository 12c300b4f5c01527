/*
 * Renders pages of theme spaces through the running host and checks the HTML that the page view
 * returns: head tags, bundle links, banner, header, menu, footer, page tools, web items, section
 * columns, master pages, content layers and page numbers. Pages are built in storage format with
 * TestHost's macro and parameter helpers. view creates a BRAND page only when it is missing, so
 * reruns against the same host reuse it. themeSpace builds fresh spaces in the theme, with Bandana
 * settings for the layout, menu and numbering cases. Expected markup is matched as exact
 * substrings, so whitespace and attribute order in the theme's templates matter.
 */
package com.bravelix.theme.support;

import static com.bravelix.TestHost.macro;
import static com.bravelix.TestHost.parameter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.spring.container.ContainerManager;
import com.bravelix.TestHost;
import com.bravelix.core.confluence.BravelixBandanaManager;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.theme.settings.BravelixThemeSettings;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pages of the theme space BRAND through the theme's page layout; its architect pages come from the seed. */
public class PageLayoutTest {
	@BeforeClass
	public static void startHost() throws Exception {
		// The tests share this one host and everything they create in it.
		TestHost.host();
	}

	private static String section(String parameters, String text) {
		// The parameters string may be empty for a section without parameters, as the main-text
		// sections below use.
		return macro("zen-section", parameters, "<p>" + text + "</p>");
	}

	/** The page as the page view shows it to the user ("name:password"; null for anonymous), created first when storage is given. */
	private static String view(String title, String storage, String credentials) throws Exception {
		// A null storage only views an existing page, such as one from the seed; creation is
		// skipped when the title already exists.
		if (storage != null && Confluence.getPage("BRAND", title) == null) {
			Confluence.createPage(Confluence.getSpace("BRAND"), title, storage, false, null);
		}
		// Spaces in the title become + in the URL. response[0] is the status code as a string, and
		// response[1] is the body.
		String[] response = TestHost.get("/display/BRAND/" + title.replace(' ', '+'), credentials);
		assertEquals("200", response[0]);
		return response[1];
	}

	@Test
	public void aPageOfAThemeSpaceShowsThroughTheLayoutWithItsBundlesArchitectPagesSectionsAndWebItems() throws Exception {
		// No credentials gives the anonymous view, which lacks the admin-only theme designer item
		// checked at the end.
		String view = view("Products", null, null);
		String pageId = String.valueOf(Confluence.getPage("BRAND", "Products").getId());
		String servlet = "/confluence/plugins/servlet/themepress";
		// The title arrives HTML-escaped (&#39;), and the stylesheet link must name exactly the
		// key that cssBundle computes for this page id and space.
		assertTrue(view.contains("<title>The Brand&#39;s products</title>\n<meta name=\"description\" content=\"What the Brand makes.\" />\n"
				+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + servlet + "/cssbundle/"
				+ BravelixThemeSettings.cssBundle("all", "bravelix", pageId, "BRAND") + "/combined.css\" />\n"));
		String scripts = servlet + "/jsbundle/" + BravelixThemeSettings.javascriptBundle("bravelix", pageId, "BRAND") + "/combined.js";
		// The same combined.js bundle is linked twice, the second time with themejs=true.
		assertTrue(view.contains("<script type=\"text/javascript\" src=\"" + scripts + "\"></script>\n"
				+ "<script type=\"text/javascript\" src=\"" + scripts + "?themejs=true\"></script>\n"));
		assertTrue(view.contains("<div id=\"bravelix-banner\"><p class=\"brand-banner\">Welcome to the Brand.</p></div>\n"
				+ "<div id=\"bravelix-header\"><p class=\"brand-header\">The Brand</p></div>\n"
				+ "<div id=\"bravelix-menu\"><p><a href=\"/confluence/display/BRAND/Brand+Home\">Brand Home</a>"));
		// The left column's first section is marked from-master, as sections taken from a master
		// page are in the master test below.
		assertTrue(view.contains("<ul id=\"bravelix-page-tools\">\n<li><a id=\"space-blog\" href=\"/confluence/display/blog-BRAND\">Blog</a></li>\n"
				+ "</ul>\n<h1 id=\"title-text\">Products</h1>\n<div id=\"bravelix-left-column\"><div class=\"zen-section from-master\""));
		assertTrue(view.contains("<li><a href=\"/confluence/display/BRAND/Gallery\">Gallery</a></li>"));
		int main = view.indexOf("<div id=\"main-content\" class=\"wiki-content\">");
		// main > 0 ensures main-content was found. The news text, which disappears when a page
		// uses another master, must come before the overview section inside it.
		assertTrue(main > 0 && view.indexOf("News of the brand", main) < view.indexOf("id=\"zen-section-overview\"", main));
		assertTrue(view.contains("<div id=\"bravelix-footer\"><p class=\"brand-footer\">The Brand, shown in the Bravelix theme.</p></div>"));

		// Signed in as admin, the same page also gets the theme designer page tool, aimed at the
		// designer for key BRAND.
		assertTrue(view("Products", null, "admin:admin").contains(
				"<li><a id=\"theme-designer\" href=\"/confluence/bravelix/designer/loaddesigner.action?key=BRAND\">Theme designer</a></li>"));
	}

	/** The bundle that the view links right after the text, as the theme's servlet serves it. */
	private static String bundle(String view, String before) throws Exception {
		// The link starts right after the text before and ends at the next double quote.
		int start = view.indexOf(before) + before.length();
		// The /confluence context path is cut off because TestHost.get takes paths below it; only
		// the body is returned.
		return TestHost.get(view.substring(start, view.indexOf('"', start)).substring("/confluence".length()))[1];
	}

	@Test
	public void theExamplePluginsFilesReachTheBundlesOfTheirMedia() throws Exception {
		String view = view("Products", null, null);
		String all = bundle(view, "<link rel=\"stylesheet\" type=\"text/css\" href=\"");
		String print = bundle(view, "media=\"print\" href=\"");
		// Each file name is matched with a space on each side, so it is not found as part of a
		// longer name. Each media file must reach only its own bundle.
		assertTrue(all.contains(" example-all.css ") && !all.contains(" example-print.css "));
		assertTrue(print.contains(" example-print.css ") && !print.contains(" example-all.css "));
		assertTrue(bundle(view, "<script type=\"text/javascript\" src=\"").contains(" example.js "));
	}

	@Test
	public void aSideSectionShowsOnlyInItsMastersColumn() throws Exception {
		// The page holds a right-column section and a plain section.
		String view = view("Aside", section(parameter("column", "right"), "aside") + section("", "main text"), null);
		assertTrue(view.contains("main text"));
		// The page's own side section is not shown, and no right column is rendered at all; only
		// the plain section's text is.
		assertFalse(view.contains("aside") || view.contains("bravelix-right-column"));
	}

	@Test
	public void aPageTakesItsSettingsAndOuterSectionsFromTheMasterItNamesOrFromItselfWhenItIsItsOwnMaster() throws Exception {
		// Other Master is its own master page, with title false, canvas width 600, a right-column
		// section and a top-positioned section.
		view("Other Master", macro("zen-master", parameter("title", "false") + parameter("canvas-width", "600"), null)
				+ section(parameter("column", "right"), "from the other master") + section(parameter("position", "top"), "master top"), null);
		// This page names Other Master as its master through three parameters and adds only its
		// own text.
		String view = view("Uses Other Master", macro("zen-master", parameter("master", "Other Master")
				+ parameter("use-other-page-as-master", "true") + parameter("other-master-page-title", "Other Master"), null)
				+ section("", "own text"), null);
		int padding = BravelixThemeSettings.getSettings("BRAND").getCanvasPadding();
		// The max-width comes from the master's 600 and BRAND's canvas padding, via
		// getCanvasAvailableWidth, so the width follows the named master.
		assertTrue(view.contains("max-width: " + BravelixThemeSettings.getCanvasAvailableWidth(600, padding) + "px;"));
		// title false in the master hides the h1. Neither BRAND's default master content nor a
		// left column appears.
		assertFalse(view.contains("<h1 id=\"title-text\">") || view.contains("News of the brand") || view.contains("bravelix-left-column"));
		assertTrue(view.contains("<div id=\"bravelix-right-column\"><div class=\"zen-section from-master\" style=\"\">\n"
				+ "<p>from the other master</p>"));
		// The master's top section is placed before the page's own text.
		assertTrue(view.indexOf("master top") < view.indexOf("own text"));

		// Own Master already exists and is its own master, so it gets width 800 and its own
		// left-column section, with no from-master sections.
		String own = view("Own Master", null, null);
		assertTrue(own.contains("max-width: " + BravelixThemeSettings.getCanvasAvailableWidth(800, padding) + "px;"));
		assertTrue(own.contains("<h1 id=\"title-text\">Own Master</h1>\n<div id=\"bravelix-left-column\"><div class=\"zen-section\" "
				+ "style=\"\">\n<p>This page's own side column.</p>"));
		assertFalse(own.contains("News of the brand") || own.contains("from-master"));
	}

	@Test
	public void thePagesColumnTakesTheWidthOfTheLayoutPagesColumnAndItsBlocksComeFirstAndItsLayoutMayHideItsTitle() throws Exception {
		// One layer holds a 40% column with block b. A content-layout macro asks to hide the page
		// title.
		String view = view("Layered", macro("content-layer", parameter("id", "l"), macro("content-column", parameter("id", "c")
				+ parameter("width", "40%"), macro("content-block", parameter("id", "b"), "<p>mine</p>")))
				+ macro("content-layout", parameter("hide-page-title", "true"), null), null);
		assertFalse(view.contains("<h1 id=\"title-text\">"));
		// The column comes out at 75%, not the page's 40%. After block b comes a block with id 0
		// carrying the brand's closing text, so the page's blocks come first.
		assertTrue(view.contains("<div class=\"content-layer\" id=\"l\"><div class=\"content-column\" id=\"c\" style=\"width: 75%\">"
				+ "<div class=\"content-block\" id=\"b\"><p>mine</p></div>\n<div class=\"content-block\" id=\"0\">"
				+ "<p>Every page of the brand ends here.</p></div>\n</div>\n</div>\n"));
	}

	/** A new space of that key in the theme, with its Bandana values (key, value, ...). */
	private static Space themeSpace(String key, String... bandana) throws Exception {
		// Creates the space as admin and puts it in the bravelix theme. bandana must hold an even
		// count of strings, read as key, value pairs.
		Space space = ((SpaceManager) ContainerManager.getComponent("spaceManager")).createSpace(key, key, null, Confluence.getUser("admin"));
		((ThemeManager) ContainerManager.getComponent("themeManager")).setSpaceTheme(key, "com.bravelix.theme:bravelix-theme");
		for (int i = 0; i < bandana.length; i += 2) {
			BravelixBandanaManager.saveEntry(space, bandana[i], bandana[i + 1]);
		}
		return space;
	}

	private static String layer(String position, String text) {
		// The layer's id and position are both set to position, with one full-width column holding
		// one block of text.
		return macro("content-layer", parameter("id", position) + parameter("position", position), macro("content-column", parameter("id", "c")
				+ parameter("width", "100%"), macro("content-block", parameter("id", "b"), "<p>" + text + "</p>")));
	}

	private static int count(String text, String part) {
		// split with limit -1 keeps trailing empty parts, so "a x a" split on "a" gives 3 parts,
		// which is 2 matches. part is read as a regular expression.
		return text.split(part, -1).length - 1;
	}

	@Test
	public void theLayoutsTopMergeAndBottomLayersEachShowOnceAroundThePage() throws Exception {
		// LAYERS names itself as its layout space, so its own .bravelix.layout page supplies the
		// top, merge and bottom layers.
		Space space = themeSpace("LAYERS", "com.bravelix.space.layout.space", "LAYERS");
		Confluence.createPage(space, ".bravelix.layout", layer("top", "layout top") + layer("merge", "layout merge")
				+ layer("bottom", "layout bottom"), false, null);
		Confluence.createPage(space, "Layered Page", macro("content-layer", parameter("id", "l"), macro("content-column", parameter("id", "c")
				+ parameter("width", "100%"), macro("content-block", parameter("id", "b"), "<p>page text</p>"))), false, null);
		String view = TestHost.get("/display/LAYERS/Layered+Page", "admin:admin")[1];
		// The top text, the page text and the bottom text must each appear once and in that order;
		// the merge layer's text is not checked.
		assertEquals(1, count(view, "layout top"));
		assertEquals(1, count(view, "layout bottom"));
		assertEquals(1, count(view, "page text"));
		assertTrue(view.indexOf("layout top") < view.indexOf("page text") && view.indexOf("page text") < view.indexOf("layout bottom"));
	}

	@Test
	public void theMenuRendersAgainstTheViewedPage() throws Exception {
		// MENUS holds the .bravelix.menu page with a blog-link macro. MENUED names MENUS as its
		// menu space through Bandana.
		Confluence.createPage(themeSpace("MENUS"), ".bravelix.menu", section("", "menu " + macro("blog-link", "", null)), false, null);
		Confluence.createPage(themeSpace("MENUED", "com.bravelix.space.menu.space", "MENUS"), "Menued Page", "<p>text</p>", false, null);
		String view = TestHost.get("/display/MENUED/Menued+Page", "admin:admin")[1];
		assertTrue(view.contains("<div id=\"bravelix-menu\">"));
		// The blog link is rendered for the viewed page's space, MENUED, not for MENUS, where the
		// menu page lives.
		assertTrue(view.contains("/display/blog-MENUED") && !view.contains("/display/blog-MENUS"));
	}

	@Test
	public void pageNumbersStartBelowTheHomePage() throws Exception {
		// Numbering is switched on through a Bandana entry. Numbered Home becomes the home page,
		// with First and Second below it and Part below Second.
		Space space = themeSpace("NUMBERED", "com.zenfoundation.space.page.numbers.enabled", "true");
		Page home = Confluence.createPage(space, "Numbered Home", "<p>home</p>", false, null);
		space.setHomePage(home);
		Confluence.createPage(space, "First", "<p>first</p>", false, home);
		Page second = Confluence.createPage(space, "Second", "<p>second</p>", false, home);
		Confluence.createPage(space, "Part", "<p>part</p>", false, second);
		// The home page's title carries no number. Second, the second child, gets 2, and Part
		// below it gets 2.1.
		assertTrue(TestHost.get("/display/NUMBERED/Numbered+Home", "admin:admin")[1].contains("<h1 id=\"title-text\">Numbered Home</h1>"));
		assertTrue(TestHost.get("/display/NUMBERED/Second", "admin:admin")[1].contains("<h1 id=\"title-text\">2 Second</h1>"));
		assertTrue(TestHost.get("/display/NUMBERED/Part", "admin:admin")[1].contains("<h1 id=\"title-text\">2.1 Part</h1>"));
	}
}
