/*
 * Drives the page designer actions over HTTP against the test host, then checks the page body that
 * Confluence has stored. The helpers build nested content-layer, content-column and content-block
 * storage macros, each with an id parameter and a rich-text body. ids() reads the stored body back
 * and lists one macro kind's ids in document order. Each test creates its own page through
 * ScreensSpace, so the asserted ids are the ones it wrote plus whatever ids the actions generate
 * for new elements.
 */
package com.bravelix.theme.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.bravelix.ScreensSpace;
import com.bravelix.TestHost;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.theme.model.PageWrapper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageDesignerActionsTest {
	/**
	 * Builds the storage form of a content-<name> macro with the id parameter directly after the
	 * opening tag, because ids() matches on exactly that adjacency; macro("column", "C1", "x")
	 * gives ac:name="content-column" with id C1 wrapping x.
	 */
	private static String macro(String name, String id, String body) {
		return "<ac:structured-macro ac:name=\"content-" + name + "\"><ac:parameter ac:name=\"id\">" + id
				+ "</ac:parameter><ac:rich-text-body>" + body + "</ac:rich-text-body></ac:structured-macro>";
	}

	/**
	 * The body text "Block <id>" lets tests find a block in both rendered and stored output.
	 */
	private static String block(String id) {
		return macro("block", id, "<p>Block " + id + "</p>");
	}

	/** The ids of the page's macros of the kind, in order. */
	private static List<String> ids(Page page, String name) {
		// Fetches the stored body by id rather than reading the passed Page, so changes made by
		// the actions are seen. Nested macros are matched too, so a column list spans every layer,
		// and the capture runs to the next '<' after the id.
		Matcher ids = Pattern.compile("ac:name=\"content-" + name + "\"[^>]*><ac:parameter ac:name=\"id\">([^<]*)")
				.matcher(Confluence.getPageOrBlogPost(page.getId()).getBodyAsString());
		List<String> found = new ArrayList<String>();
		while (ids.find()) { found.add(ids.group(1)); }
		return found;
	}

	/**
	 * Returns TestHost's status and body pair. The query must start with '&' because pageId is
	 * already the first parameter, and null credentials send the request signed out.
	 */
	private static String[] run(String action, Page page, String query, String credentials) throws Exception {
		return TestHost.get("/bravelix/page/" + action + ".action?pageId=" + page.getId() + query, credentials);
	}

	@Test
	public void aNewLayerGoesBeforeItsNeighbourUnlessAfterIsSet() throws Exception {
		Page page = ScreensSpace.page(macro("layer", "L1", macro("column", "C1", block("B1")))
				+ macro("layer", "L2", macro("column", "C2", block("B2"))));
		// Rendering the designer first shows the page is intact, second block included, before any
		// change.
		assertTrue(run("designer", page, "", "user:user")[1].contains("Block B2"));
		// Without after, the new layer goes before L2, giving L1, new, L2, so L2 is at index 2 of
		// 3.
		run("addlayer", page, "&layerType=layer-1&layerId=L2", "user:user");
		List<String> layers = ids(page, "layer");
		assertEquals(3, layers.size());
		assertEquals("L2", layers.get(2));

		// With after=true next to L1, the second new layer lands at index 1 and pushes the first
		// new layer from index 1 to index 2.
		run("addlayer", page, "&layerType=layer-2&layerId=L1&after=true", "user:user");
		List<String> after = ids(page, "layer");
		assertEquals("L1", after.get(0));
		assertEquals(layers.get(1), after.get(2));
	}

	@Test
	public void columnsAndBlocksAreAddedAndRemovedAndTheLastColumnTakesItsLayer() throws Exception {
		Page page = ScreensSpace.page(macro("layer", "L1", macro("column", "C1", block("B1") + block("B2")) + macro("column", "C2", block("B3")))
				+ macro("layer", "L2", macro("column", "C3", block("B4"))));
		// The new column goes before C1, so C1 moves to index 1.
		run("addcolumn", page, "&columnId=C1", "user:user");
		assertEquals("C1", ids(page, "column").get(1));
		// With after=true the new block follows B1; the one block ahead of B1 comes from the
		// column just added before C1.
		run("addblock", page, "&blockId=B1&after=true", "user:user");
		assertEquals("B1", ids(page, "block").get(1));
		// C1 still holds other blocks, so removing B2 leaves the column in place.
		run("removeblock", page, "&layerId=L1&columnId=C1&blockId=B2", "user:user");
		assertTrue(!ids(page, "block").contains("B2") && ids(page, "column").contains("C1"));

		// B3 is C2's only block, so removing it also drops C2, while L1 stays because C1 remains.
		run("removeblock", page, "&layerId=L1&columnId=C2&blockId=B3", "user:user");
		assertTrue(!ids(page, "column").contains("C2") && ids(page, "layer").contains("L1"));
		// C3 is L2's only column, so removing it drops L2 as well and leaves just "[L1]".
		run("removecolumn", page, "&layerId=L2&columnId=C3", "user:user");
		assertEquals("[L1]", ids(page, "layer").toString());
	}

	@Test
	public void aUserWhoMayNotEditThePageIsRefused() throws Exception {
		Page page = ScreensSpace.page(macro("layer", "L1", macro("column", "C1", block("B1"))));
		// Captured before the refused calls so the last assertion proves nothing was written.
		String body = page.getBodyAsString();
		// Signed-out requests: addlayer answers with a permission message and editlayout with an
		// error element.
		assertTrue(run("addlayer", page, "&layerType=layer-1", null)[1].contains("You do not have permission to edit this page."));
		assertTrue(run("editlayout", page, "&bravelixOverrideCommentsHide=true", null)[1].contains("class=\"error\""));
		assertEquals(body, Confluence.getPageOrBlogPost(page.getId()).getBodyAsString());
	}

	@Test
	public void theLayoutMacroKeepsTheHideFlagsAndTheOverride() throws Exception {
		Page page = ScreensSpace.page(macro("layer", "L1", macro("column", "C1", block("B1"))));
		// Only the page-title flag is set; the final check that hide-comments is absent shows
		// unset flags are not written as false parameters.
		run("editlayout", page, "&bravelixOverridePageTitleHide=true", "user:user");
		// Runs after editlayout to show that changing override-default keeps the hide flag already
		// written.
		run("overridedefault", page, "&overrideDefault=true", "user:user");
		String body = Confluence.getPageOrBlogPost(page.getId()).getBodyAsString();
		assertTrue(body.contains("<ac:parameter ac:name=\"hide-page-title\">true</ac:parameter>"));
		assertTrue(body.contains("<ac:parameter ac:name=\"override-default\">true</ac:parameter>"));
		assertTrue(!body.contains("hide-comments"));
	}

	@Test
	public void thePageEditorEditsOneBlockAndSavesANewVersion() throws Exception {
		Page page = ScreensSpace.page(macro("layer", "L1", macro("column", "C1", block("B1") + block("B2"))));
		// Read before the edits so the save can be shown to add exactly one version.
		int version = page.getVersion();
		String editor = run("editblock", page, "&blockId=B2", "user:user")[1];
		// The editor holds the block's own body, HTML-escaped, inside a textarea.
		assertTrue(editor.contains("&lt;p&gt;Block B2&lt;/p&gt;</textarea>"));

		// wysiwygContent is the URL-encoded form of <p>Changed</p>; only B2's body is replaced and
		// B1's is kept.
		run("saveblock", page, "&blockId=B2&wysiwygContent=%3Cp%3EChanged%3C%2Fp%3E", "user:user");
		Page saved = (Page) Confluence.getPageOrBlogPost(page.getId());
		assertTrue(saved.getBodyAsString().contains("<p>Block B1</p>") && saved.getBodyAsString().contains("<p>Changed</p>"));
		assertTrue(!saved.getBodyAsString().contains("Block B2"));
		assertEquals(version + 1, saved.getVersion());
	}

	@Test
	public void ensureLayerGivesTheIdOfTheLayerItPutsAroundAPageWithoutLayers() throws Exception {
		Page page = ScreensSpace.page("<p>Plain text.</p>");
		// ensureLayer is called in-process rather than through an action, so the thread-local user
		// is set here and cleared in finally to stop later tests in the JVM running as that user.
		AuthenticatedUserThreadLocal.set(Confluence.getUser("user"));
		try {
			String id = PageWrapper.get(page).ensureLayer();
			// The page had no layer, so exactly one layer must now exist, carrying the returned
			// id.
			assertEquals("[" + id + "]", ids(page, "layer").toString());
		}
		finally {
			AuthenticatedUserThreadLocal.set(null);
		}
	}
}
