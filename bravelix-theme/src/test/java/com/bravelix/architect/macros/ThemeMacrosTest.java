/*
 * Renders the theme macros through the host's page view of the MACROS space and compares the HTML
 * inside the wiki-content div with exact strings. view creates a page only when its title is new,
 * so each title keeps its first body, and it normalises the response before it returns it. The
 * tests cover normal output, the error box each macro shows when a parameter or target is missing,
 * and a macro that throws inside a blog post while the rest of the post still renders.
 */
package com.bravelix.architect.macros;

import static com.bravelix.TestHost.error;
import static com.bravelix.TestHost.macro;
import static com.bravelix.TestHost.parameter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.BlogPost;
import com.bravelix.TestHost;
import com.bravelix.core.confluence.Confluence;

import org.junit.BeforeClass;
import org.junit.Test;

/** The macros that need the theme engine, rendered by the host's page view (of a space without the theme) from their parameters. */
public class ThemeMacrosTest {
	@BeforeClass
	public static void startHost() throws Exception {
		// view calls Confluence.getPage before its first HTTP request, so the host must already be
		// running.
		TestHost.host();
	}

	/** The page's body as the page view shows it to the user ("name:password"; null for anonymous); each generated id is "N". */
	private static String view(String title, String storage, String credentials) throws Exception {
		// A second call with the same title but different storage still shows the body saved
		// first.
		if (Confluence.getPage("MACROS", title) == null) Confluence.createPage(Confluence.getSpace("MACROS"), title, storage, false, null);
		String[] response = TestHost.get("/display/MACROS/" + title.replace(' ', '+'), credentials);
		assertEquals("200", response[0]);
		String start = "<div class=\"wiki-content\">";
		return response[1].substring(response[1].indexOf(start) + start.length(), response[1].lastIndexOf("</div></body>"))
				.replaceAll("http://localhost:\\d+", "").replaceAll("\\d{6,}", "N");
	}

	@Test
	public void theSectionSeoAndToolkitMacrosRenderTheirParameters() throws Exception {
		// Creates the page that include-section reads below; its section named Two supplies the
		// "<p>two</p>" expected inside the include-section div.
		view("Section Source", macro("zen-section", parameter("section-name", "One"), "<p>one</p>")
				+ macro("zen-section", parameter("section-name", "Two"), "<p>two</p>"), null);
		// The list links to a MACROS page and to Administration Notes in DOC. The anonymous view
		// lists only the first link, while the administrator's view ends with both.
		String links = macro("link-list", "", "<p><ac:link><ri:page ri:content-title=\"Macro Gallery\" /></ac:link>"
				+ "<ac:link><ri:page ri:space-key=\"DOC\" ri:content-title=\"Administration Notes\" /></ac:link></p>");
		String storage = macro("zen-section", parameter("id", "s1") + parameter("section-title", "Intro") + parameter("border", "false")
				+ parameter("background-color", "#eeeeee") + parameter("width", "50%"),
				"<p>intro" + macro("whole-section-link", parameter("page", "Macro Gallery"), null) + "</p>")
				+ macro("zen-section", parameter("column", "left") + parameter("no-page-title", "true"), "<p>side</p>")
				+ macro("include-section", parameter("page", "Section Source") + parameter("section-name", "Two"), null)
				+ macro("include-multi-page-content", parameter("spacekey", "BRAND") + parameter("labels", "product")
						+ parameter("section-names", "Overview") + parameter("render-without-sections", "true"), null)
				+ macro("seo-title", parameter("", "Window"), null) + macro("seo-meta-description", parameter("", "About"), null)
				+ macro("click-element", parameter("selector", "ul.tabs > li[title=\"first\"]") + parameter("link-text", "Go &amp; see"), null)
				+ macro("copy-element", parameter("selector", "div[class='banner'] > p"), null)
				+ macro("dynamic-image-map", parameter("", "banner.png") + parameter("attachment-page", "Images and Areas"),
						"<p>dynamicMapVariableWillReplaceThis</p>")
				+ macro("flexible-link", parameter("link", "Macro Gallery") + parameter("", "Gallery"), null)
				+ macro("flexible-link", parameter("url", "help") + parameter("image-name", "button.gif"), null) + links;
		// The check is split at the include-multi-page-content block: the first part ends at its
		// first span, the second starts at its closing div, and whatever lies between is not
		// compared.
		String view = view("Theme Macros", storage, null);
		String gallery = "/confluence/display/MACROS/Macro+Gallery";
		// The first section shows how its parameters map: border false adds no-border, id s1
		// becomes zen-section-s1, and the colour and width go into the style. The
		// whole-section-link script makes a click on the enclosing section go to the gallery page,
		// and no-page-title emits the style that hides the title.
		assertEquals("<div class=\"zen-section no-border\" id=\"zen-section-s1\" style=\"background-color: #eeeeee;width: 50%;\">\n"
				+ "<h2 class=\"section-title\">Intro</h2><p>intro<span id=\"whole-section-link-N\" class=\"whole-section-link\"></span>"
				+ "<script type=\"text/javascript\">(function () { var section = document.getElementById(\"whole-section-link-N\")"
				+ ".closest(\".zen-section\"); if (section) { section.style.cursor = \"pointer\"; section.onclick = function () { "
				+ "window.location = \"" + gallery + "\"; }; } })();</script>\n</p>\n</div>\n"
				+ "<style type=\"text/css\">#title-heading, #title-text { display: none; }</style><div class=\"zen-section\" style=\"\">\n"
				+ "<p>side</p>\n</div>\n<div class=\"include-section\"><p>two</p></div>\n"
				+ "<div class=\"include-multi-page-content\"><p>Three lines of products. The whole section leads to the gallery.</p>",
				view.substring(0, view.indexOf("<span", view.indexOf("include-multi-page-content"))));
		// Quotes in a selector are backslash-escaped inside the generated script, so
		// li[title="first"] appears with \" and the apostrophes in the copy-element selector
		// appear as \'. The dynamic-image-map placeholder body becomes the generated map name.
		assertEquals("</div>\n<a id=\"click-elementN\" class=\"click-element\" href=\"#\">Go &amp; see</a><script type=\"text/javascript\">"
				+ "document.getElementById(\"click-elementN\").onclick = function () { var target = document.querySelector(\"ul.tabs > li[title=\\\"first\\\"]\"); "
				+ "if (target) target.click(); return false; };</script>\n<div id=\"copy-elementN\" class=\"copy-element\"></div>"
				+ "<script type=\"text/javascript\">(function () { var source = document.querySelector(\"div[class=\\'banner\\'] > p\"); if (source) "
				+ "document.getElementById(\"copy-elementN\").appendChild(source.cloneNode(true)); })();</script>\n"
				+ "<img class=\"dynamic-image-map\" src=\"/confluence/download/attachments/N/banner.png\" usemap=\"#dynamicMapN\" />"
				+ "<map name=\"dynamicMapN\" id=\"dynamicMapN\"><p>dynamicMapN</p></map>\n"
				+ "<a id=\"zen-button-N\" class=\"flexible-link external-link\" href=\"" + gallery + "\">Gallery</a>\n"
				+ "<a id=\"zen-button-N\" class=\"flexible-link\" href=\"/confluence/help\"><img src=\"/confluence/plugins/servlet/themepress"
				+ "/zenservlet/designs/themes/demo/images/button.gif\" alt=\"button\" /></a>\n"
				+ "<ul class=\"link-list\"><li><a href=\"" + gallery + "\">Macro Gallery</a></li></ul>\n",
				view.substring(view.indexOf("</div>", view.indexOf("include-multi-page-content"))));
		// The same title and storage, viewed as admin; the link list now also holds the restricted
		// DOC page.
		assertTrue(view("Theme Macros", storage, "admin:admin").endsWith("<li><a href=\"" + gallery + "\">Macro Gallery</a></li>"
				+ "<li><a href=\"/confluence/display/DOC/Administration+Notes\">Administration Notes</a></li></ul>\n"));
		// seo-title leaves no visible output in the view; its value is stored instead as a string
		// content property of the page.
		assertEquals("Window", Confluence.getContentPropertyManager().getStringProperty(Confluence.getPage("MACROS", "Theme Macros"),
				"com.zenfoundation.seo.window.title"));
	}

	@Test
	public void aMacroReportsAMissingParameterOrTargetAndIncludingItsOwnPage() throws Exception {
		// Each macro lacks what it needs: a page, a page other than its own, labels, an existing
		// target page, link text or a selector.
		String view = view("Theme Macro Errors", macro("include-section", "", null)
				+ macro("include-section", parameter("page", "Theme Macro Errors"), null)
				+ macro("include-multi-page-content", parameter("spacekey", "BRAND"), null)
				+ macro("whole-section-link", parameter("page", "Nowhere"), null) + macro("click-element", parameter("selector", "a"), null)
				+ macro("copy-element", "", null) + macro("flexible-link", parameter("link", "Nowhere"), null), null);
		// Each failure becomes one error box in the macro's place, in source order, and nothing
		// else is rendered.
		assertEquals(error("include-section", "Missing parameter: Page")
				+ error("include-section", "Including content from the current page is not allowed.")
				+ error("include-multi-page-content", "No page labels specified.")
				+ error("whole-section-link", "Unable to locate specified page: 'Nowhere'")
				+ error("click-element", "Missing link text parameter") + error("copy-element", "Missing selector parameter")
				+ error("flexible-link", "The button links to a page that is not available 'Nowhere'"), view);
	}

	@Test
	public void aMacroThatThrowsShowsItsErrorInItsPlaceAndThePostsOtherContentShows() throws Exception {
		// The post is saved through the page manager rather than by view, and is fetched
		// anonymously at its own URL path.
		BlogPost post = new BlogPost();
		post.setSpace(Confluence.getSpace("MACROS"));
		post.setTitle("Throwing Macro");
		post.setBodyAsString("<p>before</p>" + macro("seo-title", parameter("", "Window"), null) + "<p>after</p>");
		Confluence.getPageManager().saveContentEntity(post, null, null);
		// Inside a blog post seo-title throws a null-pointer exception; its message fills the
		// error box, and the paragraphs before and after still render around it.
		assertTrue(TestHost.get(post.getUrlPath())[1].contains("<div class=\"wiki-content\"><p>before</p>" + error("seo-title",
				"Cannot invoke \"com.bravelix.architect.model.BravelixPage.setWindowTitle(String)\" because \"bravelixPage\" is null")
				+ "<p>after</p></div>"));
	}
}
