/*
 * Exercises the architect actions that link a space to a page from another space and that create
 * such a page from default content. Each test makes a fresh page in the screens space to supply
 * the pageId the actions need.
 */
package com.bravelix.theme.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.bravelix.ScreensSpace;
import com.bravelix.TestHost;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.theme.settings.BravelixThemeSettings;

import org.junit.Test;

public class ArchitectActionsTest {
	@Test
	public void theArchitectPageIsPulledFromTheChosenSpace() throws Exception {
		Page page = ScreensSpace.page("<p>Architect</p>");
		String[] saved = TestHost.get("/bravelix/architect/editsettings.action?pageId=" + page.getId()
				+ "&architectPageTitle=.bravelix.footer&selected=DOC", "admin:admin");
		assertTrue(saved[1].contains("class=\"saved\""));
		assertEquals("DOC", BravelixThemeSettings.getFooterSpace(ScreensSpace.space()));
	}

	@Test
	public void theArchitectPageIsCreatedFromTheDefaultContent() throws Exception {
		Page page = ScreensSpace.page("<p>Architect</p>");
		String created = TestHost.get("/bravelix/architect/createpage.action?pageId=" + page.getId()
				+ "&architectPageTitle=.bravelix.header&targetSpace=" + ScreensSpace.KEY, "admin:admin")[1];
		Page header = Confluence.getPage(ScreensSpace.KEY, ".bravelix.header");
		// The answer must mark the page as new and link to the page that now exists under that
		// title.
		assertTrue(created.contains("class=\"new-page\"") && created.contains(header.getUrlPath()));
		assertTrue(header.getBodyAsString().contains("<ac:parameter ac:name=\"section-name\">Header</ac:parameter>"));
		// The created page is filed under a parent titled .bravelix.
		assertEquals(".bravelix", header.getParent().getTitle());
	}
}
