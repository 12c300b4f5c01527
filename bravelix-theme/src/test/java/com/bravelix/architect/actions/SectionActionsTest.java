/*
 * Calls the section actions over HTTP as the ordinary user on pages made in the SCREENS space.
 * viewstorage and viewsource return only the section whose id is given, and render returns either
 * the excerpt or the whole body.
 */
package com.bravelix.architect.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.bravelix.ScreensSpace;
import com.bravelix.TestHost;

import org.junit.Test;

public class SectionActionsTest {
	/**
	 * Wraps the body in a zen-section macro keyed by its id parameter, without the schema-version
	 * attribute that TestHost.macro adds.
	 */
	private static String section(String id, String body) {
		return "<ac:structured-macro ac:name=\"zen-section\"><ac:parameter ac:name=\"id\">" + id
				+ "</ac:parameter><ac:rich-text-body>" + body + "</ac:rich-text-body></ac:structured-macro>";
	}

	@Test
	public void aSectionsSourceIsShownAsStorageFormatOrInTheEditorsFormat() throws Exception {
		Page page = ScreensSpace.page(section("s1", "<p>One</p>") + section("s2", "<p>Two</p><ac:structured-macro ac:name=\"clear\"/>"));
		String storage = TestHost.get("/bravelix/page/viewstorage.action?pageId=" + page.getId() + "&sectionId=s2", "user:user")[1];
		// The storage source comes back HTML-escaped, so the markup is matched in escaped form;
		// the "One" check proves that section s1 is left out.
		assertTrue(storage.contains("&lt;p&gt;Two&lt;/p&gt;&lt;ac:structured-macro ac:name=&quot;clear&quot;"));
		assertFalse(storage.contains("One"));
		String source = TestHost.get("/bravelix/page/viewsource.action?pageId=" + page.getId() + "&sectionId=s2", "user:user")[1];
		// In the editor's format the clear macro becomes an inline image placeholder.
		assertTrue(source.contains("&lt;p&gt;Two&lt;/p&gt;&lt;img class=&quot;editor-inline-macro&quot; data-macro-name=&quot;clear&quot;"));
	}

	@Test
	public void renderGivesTheExcerptOrTheWholePage() throws Exception {
		Page page = ScreensSpace.page("<ac:structured-macro ac:name=\"excerpt\"><ac:rich-text-body><p>Short</p></ac:rich-text-body>"
				+ "</ac:structured-macro><p>Long text</p>");
		String path = "/bravelix/page/render.action?pageId=" + page.getId();
		// trim drops the whitespace around the excerpt, so only its paragraph is compared.
		assertEquals("<p>Short</p>", TestHost.get(path + "&renderExcerpt=true", "user:user")[1].trim());
		assertTrue(TestHost.get(path + "&renderSections=true", "user:user")[1].contains("<p>Long text</p>"));
	}
}
