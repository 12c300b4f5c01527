package com.bravelix.core.macros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.bravelix.TestHost;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Storage format as the host reads, rewrites and renders it, and the plug-in's macros rendered by it. */
public class MacrosTest {
	private static XhtmlContent xhtml;
	private static ConversionContext context;

	@BeforeClass
	public static void startHost() throws Exception {
		TestHost.host();
		xhtml = (XhtmlContent) ContainerManager.getComponent("xhtmlContent");
		Page page = new Page();
		page.setTitle("Home");
		page.setSpace(new Space("DOC"));
		context = new DefaultConversionContext(new PageContext(page));
	}

	private static String macro(String name, String parameters, String body) {
		return "<ac:structured-macro ac:name=\"" + name + "\" ac:schema-version=\"1\">" + parameters
				+ (body == null ? "" : "<ac:rich-text-body>" + body + "</ac:rich-text-body>") + "</ac:structured-macro>";
	}

	private static String parameter(String name, String value) {
		return "<ac:parameter ac:name=\"" + name + "\">" + value + "</ac:parameter>";
	}

	private static String view(String storage) throws Exception {
		return xhtml.convertStorageToView(storage, context);
	}

	@Test
	public void replacingAndUpdatingVisitNestedMacrosFirstAndKeepTheMarkupAround() throws Exception {
		String storage = "<p>before &amp;&nbsp;<br/></p>"
				+ macro("content-layer", parameter("id", "L"), macro("content-block", parameter("id", "B1"), "<p>one</p>")
						+ macro("content-block", parameter("id", "B2") + parameter("", "a &lt; b"), "<p>two</p>"))
				+ "<p>after</p>";
		List<String> visited = new ArrayList<String>();
		String removed = xhtml.replaceMacroDefinitionsWithString(storage, context, macro -> {
			visited.add(macro.getParameter("id"));
			return "B1".equals(macro.getParameter("id")) ? "" : xhtml.convertMacroDefinitionToStorage(macro, context);
		});
		assertEquals("[B1, B2, L]", visited.toString());
		assertEquals("<p>before &amp;\u00a0<br /></p>" + macro("content-layer", parameter("id", "L"),
				macro("content-block", parameter("", "a &lt; b") + parameter("id", "B2"), "<p>two</p>")) + "<p>after</p>", removed);

		String updated = xhtml.updateMacroDefinitions(removed, context, (MacroDefinition macro) -> {
			if ("B2".equals(macro.getParameter("id"))) macro.getParameters().put("id", "B3");
			return macro;
		});
		assertEquals(removed.replace("B2", "B3"), updated);
	}

	@Test
	public void viewExecutesEachMacroWithItsBodyInViewAndShowsErrorsInItsPlace() throws Exception {
		String html = view("<p>x</p>" + macro("disappear", parameter("id", "d1"), "<p>in " + macro("clear", "", null) + "</p>")
				+ macro("disappear", "", "<p>no id</p>") + macro("no-such-macro", "", null));
		assertEquals("<p>x</p><div id=\"d1\" class=\"disappear\" style=\"display: none;\"><p>in <div style=\"clear: both;\"></div>\n</p></div>\n"
				+ "<div class=\"error\"><span class=\"error\">Error rendering macro 'disappear': Missing parameter: id</span></div>"
				+ "<div class=\"error\"><span class=\"error\">Unknown macro: 'no-such-macro'</span></div>", html);
	}

	@Test
	public void wikiMarkupBecomesStorageFormatAndWhatCannotBeConvertedIsReported() throws Exception {
		List<RuntimeException> errors = new ArrayList<RuntimeException>();
		String storage = xhtml.convertWikiToStorage("h2. Title\n{content-layer:id=L}\n{content-block:id=B}\nSee [Other|DOC:Page] {clear}\n"
				+ "{content-block}\n{content-layer}\n* a list", context, errors);
		assertEquals("<h2>Title</h2>" + macro("content-layer", parameter("id", "L"), macro("content-block", parameter("id", "B"),
				"<p>See <ac:link><ri:page ri:space-key=\"DOC\" ri:content-title=\"Page\" /><ac:plain-text-link-body><![CDATA[Other]]>"
						+ "</ac:plain-text-link-body></ac:link> " + macro("clear", "", null) + "</p>")) + "<p>* a list</p>", storage);
		assertEquals(1, errors.size());
	}

	@Test
	public void eachMacroRendersFromItsParameters() throws Exception {
		assertEquals("<div class=\"content-layer\" id=\"L\"><div class=\"content-column\" id=\"C\" style=\"width: 50%\">"
				+ "<div class=\"content-block\">text</div>\n</div>\n</div>\n", view(macro("content-layer", parameter("id", "L"),
						macro("content-column", parameter("id", "C") + parameter("width", "50%"), macro("content-block", "", "text")))));
		assertEquals("", view(macro("content-layout", parameter("hide-comments", "true"), null) + macro("zen-master", "", null)
				+ macro("comment", "", "<p>note</p>")));
		assertTrue(view(macro("hide-page-title", "", null)).contains("display: none"));
		assertEquals("<a class=\"blog-link\" href=\"/confluence/display/blog-DOC\">News &amp; more</a>\n",
				view(macro("blog-link", parameter("", "News &amp; more"), null)));
		assertEquals("<script type=\"text/javascript\">document.body.className += \" wide\";</script>",
				view(macro("body-class", parameter("", "wide"), null)));
		assertTrue(view(macro("cross-space-link", "", null)).contains("Missing space key parameter."));
		assertTrue(view(macro("dynamic-area", "", null)).contains("No image specified."));
		assertTrue(view(macro("facebook-likebox", parameter("href", "https://example.org/page"), null))
				.contains("href=https://example.org/page"));
		assertEquals("<div class=\"gallery-scroller\" style=\"overflow-x: auto; white-space: nowrap;\"><p>images</p></div>\n",
				view(macro("gallery-scroller", "", "<p>images</p>")));
		assertTrue(view(macro("livesearch-multi-space", "", null)).contains("<form class=\"livesearch\""));

		String restricted = macro("restrict-section", parameter("users", "jane, joe"), null);
		assertTrue(view(restricted).contains("restrict-section"));
		assertEquals("<span class=\"greeting\">Hello</span>\n", view(macro("greeting", "", null)));
		AuthenticatedUserThreadLocal.set(new User() {
			public String getName() { return "jane"; }
			public String getFullName() { return "Jane Doe"; }
			public String getEmail() { return "jane@example.org"; }
		});
		try {
			assertEquals("", view(restricted));
			assertEquals("<span class=\"greeting\">Hello, Jane Doe</span>\n", view(macro("greeting", "", null)));
		}
		finally {
			AuthenticatedUserThreadLocal.set(null);
		}
		assertFalse(view(macro("clear", "", null)).contains("error"));
	}
}
