/*
 * Exercises the plug-in's macros in two ways. The host's XhtmlContent service rewrites storage
 * format directly, under a conversion context built once for a DOC page. The other tests create
 * MACROS pages and compare the wiki-content the page view serves with exact HTML, including the
 * host's whitespace and attribute order. The error test checks each macro's own message and the
 * host's box for an unknown macro.
 */
package com.bravelix.core.macros;

import static com.bravelix.TestHost.error;
import static com.bravelix.TestHost.macro;
import static com.bravelix.TestHost.parameter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.spring.container.ContainerManager;
import com.bravelix.TestHost;
import com.bravelix.core.confluence.Confluence;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The plug-in's macros rendered by the host's page view from the parameters given; storage format as the host rewrites it. */
public class MacrosTest {
	/**
	 * Set once in startHost and shared by every test; the component is only there once the host's
	 * container has started.
	 */
	private static XhtmlContent xhtml;
	private static ConversionContext context;

	@BeforeClass
	public static void startHost() throws Exception {
		TestHost.host();
		xhtml = (XhtmlContent) ContainerManager.getComponent("xhtmlContent");
		Page page = new Page();
		page.setTitle("Home");
		page.setSpace(new Space("DOC"));
		// The page is built in memory and never saved; it only gives the conversion a space key
		// and a title.
		context = new DefaultConversionContext(new PageContext(page));
	}

	/** Creates a page of that title in the macro gallery space. */
	private static void page(String title, String storage) throws Exception {
		Confluence.createPage(Confluence.getSpace("MACROS"), title, storage, false, null);
	}

	/** The page's body as the host's page view serves it to the user ("name:password"; null for anonymous). */
	private static String view(String title, String credentials) throws Exception {
		String[] response = TestHost.get("/display/MACROS/" + title.replace(' ', '+'), credentials);
		assertEquals("200", response[0]);
		String start = "<div class=\"wiki-content\">";
		// Unlike the theme test's view, nothing is stripped, so the expected strings use the real
		// port-free paths and live attachment page ids.
		return response[1].substring(response[1].indexOf(start) + start.length(), response[1].lastIndexOf("</div></body>"));
	}

	@Test
	public void replacingAndUpdatingVisitNestedMacrosFirstAndKeepTheMarkupAround() throws Exception {
		// One layer holding two blocks; B2 also has an unnamed parameter with an escaped less-than
		// sign, which must survive the round trip.
		String storage = "<p>before &amp;&nbsp;<br/></p>"
				+ macro("content-layer", parameter("id", "L"), macro("content-block", parameter("id", "B1"), "<p>one</p>")
						+ macro("content-block", parameter("id", "B2") + parameter("", "a &lt; b"), "<p>two</p>"))
				+ "<p>after</p>";
		List<String> visited = new ArrayList<String>();
		// The callback returns each macro's replacement: an empty string drops B1, and
		// re-serialising keeps B2 and L.
		String removed = xhtml.replaceMacroDefinitionsWithString(storage, context, macro -> {
			visited.add(macro.getParameter("id"));
			return "B1".equals(macro.getParameter("id")) ? "" : xhtml.convertMacroDefinitionToStorage(macro, context);
		});
		// Nested blocks are visited before the layer that holds them: B1, then B2, then L.
		assertEquals("[B1, B2, L]", visited.toString());
		// The host also rewrites the markup around the macros: &nbsp; becomes a literal no-break
		// space, <br/> becomes <br />, and B2 is re-serialised with its unnamed parameter before
		// id.
		assertEquals("<p>before &amp;\u00a0<br /></p>" + macro("content-layer", parameter("id", "L"),
				macro("content-block", parameter("", "a &lt; b") + parameter("id", "B2"), "<p>two</p>")) + "<p>after</p>", removed);

		// Each macro's returned definition replaces the original, so renaming B2's id to B3 is the
		// only change.
		String updated = xhtml.updateMacroDefinitions(removed, context, (MacroDefinition macro) -> {
			if ("B2".equals(macro.getParameter("id"))) macro.getParameters().put("id", "B3");
			return macro;
		});
		// The rest of the markup is unchanged, so replacing B2 with B3 in the text gives the
		// expected result.
		assertEquals(removed.replace("B2", "B3"), updated);
	}

	@Test
	public void theLayoutAndPlainMacrosRenderTheirParametersAndBodies() throws Exception {
		page("Layout Test", macro("content-layer", parameter("id", "L"), macro("content-column", parameter("id", "C")
				+ parameter("width", "50%"), macro("content-block", "", "<p>text " + macro("clear", "", null) + "</p>")))
				+ macro("content-layout", parameter("hide-comments", "true"), null) + macro("zen-master", "", null)
				+ macro("comment", "", "<p>note</p>") + macro("hide-page-title", "", null) + macro("body-class", parameter("", "wide"), null)
				+ macro("disappear", parameter("id", "d1"), "<p>gone</p>") + macro("gallery-scroller", "", "<p>images</p>")
				+ macro("facebook-likebox", parameter("href", "https://example.org/page?a=1&amp;b=2") + parameter("width", "300"), null));
		assertEquals("<div class=\"content-layer\" id=\"L\"><div class=\"content-column\" id=\"C\" style=\"width: 50%\">"
				+ "<div class=\"content-block\"><p>text <div style=\"clear: both;\"></div>\n</p></div>\n</div>\n</div>\n"
				+ "<style type=\"text/css\">#title-heading, #title-text { display: none; }</style>\n"
				+ "<script type=\"text/javascript\">document.body.className += \" wide\";</script>"
				+ "<div id=\"d1\" class=\"disappear\" style=\"display: none;\"><p>gone</p></div>\n"
				+ "<div class=\"gallery-scroller\" style=\"overflow-x: auto; white-space: nowrap;\"><p>images</p></div>\n"
				+ "<iframe class=\"facebook-likebox\" src=\"https://www.facebook.com/plugins/page.php?href=https%3A%2F%2Fexample.org%2Fpage%3Fa%3D1%26b%3D2\" "
				+ "width=\"300\" height=\"\" style=\"border: none; overflow: hidden;\"></iframe>\n", view("Layout Test", null));
	}

	@Test
	public void theLinkAndSearchMacrosFindTheirSpacesPagesAndAttachments() throws Exception {
		Page images = Confluence.getPage("MACROS", "Images and Areas");
		// Attachment URLs carry the id of the page that holds the file, so the expected path is
		// built from the live id.
		String banner = "/confluence/download/attachments/" + images.getId() + "/banner.png";
		page("Configuration", macro("blog-link", "", null) + macro("blog-link", parameter("", "News &amp; more")
				+ parameter("space", "TEAM"), null) + macro("cross-space-link", parameter("", "DOC") + parameter("link-image-page",
						"Images and Areas") + parameter("link-image", "banner.png"), null)
				+ macro("dynamic-area", parameter("", "banner.png") + parameter("attachment-page", "Images and Areas")
						+ parameter("link", "DOC:Installation#steps"), null)
				+ macro("livesearch-multi-space", parameter("spaceKeys", "DOC NOSUCH, TEAM"), null)
				+ "<p><ac:link><ri:page ri:space-key=\"DOC\" ri:content-title=\"Installation\" /></ac:link>"
				+ "<ac:image><ri:attachment ri:filename=\"banner.png\"><ri:page ri:content-title=\"Images and Areas\" />"
				+ "</ri:attachment></ac:image></p>");
		// blog-link without a space uses the current page's space, MACROS, and cross-space-link
		// goes to the DOC page titled like the current one. livesearch splits "DOC NOSUCH, TEAM"
		// on spaces and commas and drops the unknown key, giving the value "DOC TEAM" and a
		// placeholder built from the space names.
		assertEquals("<a class=\"blog-link\" href=\"/confluence/display/blog-MACROS\">Blog</a>\n"
				+ "<a class=\"blog-link\" href=\"/confluence/display/blog-TEAM\">News &amp; more</a>\n"
				+ "<a class=\"cross-space-link\" href=\"/confluence/display/DOC/Configuration\"><img src=\"" + banner
				+ "\" alt=\"Configuration\" /></a><a class=\"dynamic-area\" href=\"/confluence/display/DOC/Installation#steps\">"
				+ "<img src=\"" + banner + "\" /></a><form class=\"livesearch\" method=\"get\" action=\"/confluence/dosearchsite.action\">"
				+ "<input type=\"hidden\" name=\"where\" value=\"DOC TEAM\" /><input type=\"text\" name=\"queryString\" "
				+ "placeholder=\"Search Documentation, Team\" /></form>\n<p><a href=\"/confluence/display/DOC/Installation\">"
				+ "Installation</a><img src=\"" + banner + "\" /></p>", view("Configuration", null));
	}

	@Test
	public void theGreetingAndRestrictSectionFollowTheSignedInUser() throws Exception {
		// restrict-section lists jane and user; below, its marker span appears for the anonymous
		// viewer and for admin but not for user.
		page("User Test", macro("greeting", "", null) + macro("restrict-section", parameter("users", "jane, user"), null));
		String restricted = "<span class=\"restrict-section\"></span>";
		assertTrue(view("User Test", null).startsWith("<span class=\"greeting\">Hello</span>\n" + restricted));
		// Signed in, the greeting uses the user's full name, and the restrict-section macro
		// renders nothing.
		assertEquals("<span class=\"greeting\">Hello, Ordinary User</span>\n", view("User Test", "user:user"));
		assertTrue(view("User Test", "admin:admin").contains(restricted));
	}

	@Test
	public void aMacroShowsItsOwnMessageForAMissingParameterOrAMissingTargetAndAnUnknownMacroIsNamed() throws Exception {
		page("Error Test", macro("cross-space-link", "", null) + macro("dynamic-area", "", null) + macro("disappear", "", "<p>no id</p>")
				+ macro("cross-space-link", parameter("", "NOSUCH"), null) + macro("blog-link", parameter("space", "NOSUCH"), null)
				+ macro("dynamic-area", parameter("", "missing.png"), null) + macro("no-such-macro", "", null));
		// Each macro names its own problem, so a missing parameter, an unknown space key and an
		// absent attachment all read differently. The unknown macro gets a box from the host
		// without the "Error rendering macro" prefix.
		assertEquals(error("cross-space-link", "Missing space key parameter.") + error("dynamic-area", "No image specified.")
				+ error("disappear", "Missing parameter: id")
				+ error("cross-space-link", "Specified space key 'NOSUCH' does not exist.")
				+ error("blog-link", "Invalid space key provided: 'NOSUCH'")
				+ error("dynamic-area", "Image 'missing.png' is not found attached to the specified page 'Error Test'.")
				+ "<div class=\"error\"><span class=\"error\">Unknown macro: 'no-such-macro'</span></div>", view("Error Test", null));
	}
}
