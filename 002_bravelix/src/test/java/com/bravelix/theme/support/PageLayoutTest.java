package com.bravelix.theme.support;

import static com.bravelix.TestHost.macro;
import static com.bravelix.TestHost.parameter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.bravelix.TestHost;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.theme.settings.BravelixThemeSettings;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pages of the theme space BRAND through the theme's page layout; its architect pages come from the seed. */
public class PageLayoutTest {
	@BeforeClass
	public static void startHost() throws Exception {
		TestHost.host();
	}

	private static String section(String parameters, String text) {
		return macro("zen-section", parameters, "<p>" + text + "</p>");
	}

	/** The page as the page view shows it to the user ("name:password"; null for anonymous), created first when storage is given. */
	private static String view(String title, String storage, String credentials) throws Exception {
		if (storage != null && Confluence.getPage("BRAND", title) == null) {
			Confluence.createPage(Confluence.getSpace("BRAND"), title, storage, false, null);
		}
		String[] response = TestHost.get("/display/BRAND/" + title.replace(' ', '+'), credentials);
		assertEquals("200", response[0]);
		return response[1];
	}

	@Test
	public void aPageOfAThemeSpaceShowsThroughTheLayoutWithItsBundlesArchitectPagesSectionsAndWebItems() throws Exception {
		String view = view("Products", null, null);
		String pageId = String.valueOf(Confluence.getPage("BRAND", "Products").getId());
		String servlet = "/confluence/plugins/servlet/themepress";
		assertTrue(view.contains("<title>The Brand&#39;s products</title>\n<meta name=\"description\" content=\"What the Brand makes.\" />\n"
				+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + servlet + "/cssbundle/"
				+ BravelixThemeSettings.cssBundle("all", "bravelix", pageId, "BRAND") + "/combined.css\" />\n"));
		String scripts = servlet + "/jsbundle/" + BravelixThemeSettings.javascriptBundle("bravelix", pageId, "BRAND") + "/combined.js";
		assertTrue(view.contains("<script type=\"text/javascript\" src=\"" + scripts + "\"></script>\n"
				+ "<script type=\"text/javascript\" src=\"" + scripts + "?themejs=true\"></script>\n"));
		assertTrue(view.contains("<div id=\"bravelix-banner\"><p class=\"brand-banner\">Welcome to the Brand.</p></div>\n"
				+ "<div id=\"bravelix-header\"><p class=\"brand-header\">The Brand</p></div>\n"
				+ "<div id=\"bravelix-menu\"><p><a href=\"/confluence/display/BRAND/Brand+Home\">Brand Home</a>"));
		assertTrue(view.contains("<ul id=\"bravelix-page-tools\">\n<li><a id=\"space-blog\" href=\"/confluence/display/blog-BRAND\">Blog</a></li>\n"
				+ "</ul>\n<h1 id=\"title-text\">Products</h1>\n<div id=\"bravelix-left-column\"><div class=\"zen-section from-master\""));
		assertTrue(view.contains("<li><a href=\"/confluence/display/BRAND/Gallery\">Gallery</a></li>"));
		int main = view.indexOf("<div id=\"main-content\" class=\"wiki-content\">");
		assertTrue(main > 0 && view.indexOf("News of the brand", main) < view.indexOf("id=\"zen-section-overview\"", main));
		assertTrue(view.contains("<div id=\"bravelix-footer\"><p class=\"brand-footer\">The Brand, shown in the Bravelix theme.</p></div>"));

		assertTrue(view("Products", null, "admin:admin").contains(
				"<li><a id=\"theme-designer\" href=\"/confluence/bravelix/designer/loaddesigner.action?key=BRAND\">Theme designer</a></li>"));
	}

	/** The bundle that the view links right after the text, as the theme's servlet serves it. */
	private static String bundle(String view, String before) throws Exception {
		int start = view.indexOf(before) + before.length();
		return TestHost.get(view.substring(start, view.indexOf('"', start)).substring("/confluence".length()))[1];
	}

	@Test
	public void theExamplePluginsFilesReachTheBundlesOfTheirMedia() throws Exception {
		String view = view("Products", null, null);
		String all = bundle(view, "<link rel=\"stylesheet\" type=\"text/css\" href=\"");
		String print = bundle(view, "media=\"print\" href=\"");
		assertTrue(all.contains(" example-all.css ") && !all.contains(" example-print.css "));
		assertTrue(print.contains(" example-print.css ") && !print.contains(" example-all.css "));
		assertTrue(bundle(view, "<script type=\"text/javascript\" src=\"").contains(" example.js "));
	}

	@Test
	public void aSideSectionShowsOnlyInItsMastersColumn() throws Exception {
		String view = view("Aside", section(parameter("column", "right"), "aside") + section("", "main text"), null);
		assertTrue(view.contains("main text"));
		assertFalse(view.contains("aside") || view.contains("bravelix-right-column"));
	}

	@Test
	public void aPageTakesItsSettingsAndOuterSectionsFromTheMasterItNamesOrFromItselfWhenItIsItsOwnMaster() throws Exception {
		view("Other Master", macro("zen-master", parameter("title", "false") + parameter("canvas-width", "600"), null)
				+ section(parameter("column", "right"), "from the other master") + section(parameter("position", "top"), "master top"), null);
		String view = view("Uses Other Master", macro("zen-master", parameter("master", "Other Master")
				+ parameter("use-other-page-as-master", "true") + parameter("other-master-page-title", "Other Master"), null)
				+ section("", "own text"), null);
		int padding = BravelixThemeSettings.getSettings("BRAND").getCanvasPadding();
		assertTrue(view.contains("max-width: " + BravelixThemeSettings.getCanvasAvailableWidth(600, padding) + "px;"));
		assertFalse(view.contains("<h1 id=\"title-text\">") || view.contains("News of the brand") || view.contains("bravelix-left-column"));
		assertTrue(view.contains("<div id=\"bravelix-right-column\"><div class=\"zen-section from-master\" style=\"\">\n"
				+ "<p>from the other master</p>"));
		assertTrue(view.indexOf("master top") < view.indexOf("own text"));

		String own = view("Own Master", null, null);
		assertTrue(own.contains("max-width: " + BravelixThemeSettings.getCanvasAvailableWidth(800, padding) + "px;"));
		assertTrue(own.contains("<h1 id=\"title-text\">Own Master</h1>\n<div id=\"bravelix-left-column\"><div class=\"zen-section\" "
				+ "style=\"\">\n<p>This page's own side column.</p>"));
		assertFalse(own.contains("News of the brand") || own.contains("from-master"));
	}

	@Test
	public void thePagesColumnTakesTheWidthOfTheLayoutPagesColumnAndItsBlocksComeFirstAndItsLayoutMayHideItsTitle() throws Exception {
		String view = view("Layered", macro("content-layer", parameter("id", "l"), macro("content-column", parameter("id", "c")
				+ parameter("width", "40%"), macro("content-block", parameter("id", "b"), "<p>mine</p>")))
				+ macro("content-layout", parameter("hide-page-title", "true"), null), null);
		assertFalse(view.contains("<h1 id=\"title-text\">"));
		assertTrue(view.contains("<div class=\"content-layer\" id=\"l\"><div class=\"content-column\" id=\"c\" style=\"width: 75%\">"
				+ "<div class=\"content-block\" id=\"b\"><p>mine</p></div>\n<div class=\"content-block\" id=\"0\">"
				+ "<p>Every page of the brand ends here.</p></div>\n</div>\n</div>\n"));
	}
}
