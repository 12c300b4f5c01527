/*
 * Checks the per-user actions: favourites and history lists, the full-width preference, and
 * watching a space. Each goes through the test host with the user's credentials and is then
 * checked against Confluence's own stores. The administrator's single favourite comes from the
 * fixed test data, while the plain user has none.
 */
package com.bravelix.theme.actions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.bravelix.ScreensSpace;
import com.bravelix.TestHost;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.theme.settings.BravelixThemeSettings;

import org.junit.Test;

public class UserActionsTest {
	@Test
	public void favouritesAndHistoryListTheUsersOwnPages() throws Exception {
		// The expected markup includes the newlines between list items, so whitespace changes in
		// the list template break this match.
		assertTrue(TestHost.get("/bravelix/user/favorites.action", "admin:admin")[1]
				.contains("<ul class=\"pages\">\n<li><a href=\"/confluence/display/DOC/Configuration\">Configuration</a></li>\n</ul>"));
		assertTrue(TestHost.get("/bravelix/user/favorites.action", "user:user")[1].contains("<ul class=\"pages\">\n</ul>"));
		Page page = ScreensSpace.page("<p>Viewed</p>");
		// Viewing the page as that user is what puts it into the user's history.
		TestHost.get(page.getUrlPath(), "user:user");
		assertTrue(TestHost.get("/bravelix/user/history.action", "user:user")[1].contains(page.getUrlPath()));
	}

	@Test
	public void theFullWidthChoiceIsStoredWithTheUserAndTheLayoutFollowsIt() throws Exception {
		User user = Confluence.getUser("user");
		// The choice is stored in the user's property set under FULL_WIDTH_KEY. When true the
		// canvas div has no style, and when false it carries a max-width.
		TestHost.get("/bravelix/user/fullwidth.action?useFullWidth=true", "user:user");
		assertTrue(Confluence.getUserAccessor().getPropertySet(user).getBoolean(BravelixThemeSettings.FULL_WIDTH_KEY));
		assertTrue(TestHost.get("/display/BRAND/Products", "user:user")[1].contains("<div id=\"bravelix-canvas\">"));
		TestHost.get("/bravelix/user/fullwidth.action?useFullWidth=false", "user:user");
		assertFalse(Confluence.getUserAccessor().getPropertySet(user).getBoolean(BravelixThemeSettings.FULL_WIDTH_KEY));
		assertTrue(TestHost.get("/display/BRAND/Products", "user:user")[1].contains("<div id=\"bravelix-canvas\" style=\"max-width: "));
	}

	@Test
	public void aSignedInUserWatchesTheSpaceAndStops() throws Exception {
		Page page = ScreensSpace.page("<p>Watched</p>");
		NotificationManager notifications = (NotificationManager) ContainerManager.getComponent("notificationManager");
		User user = Confluence.getUser("user");
		String watched = TestHost.get("/bravelix/user/watchspace.action?key=SCREENS&pageId=" + page.getId(), "user:user")[1];
		assertTrue(watched.contains(page.getUrlPath()));
		assertTrue(notifications.isUserWatchingPageOrSpace(user, ScreensSpace.space(), null));
		// The unwatch link is cut from the rendered page, from its path up to the closing quote,
		// and &amp; is turned back into & so the query works as a URL.
		String stop = watched.substring(watched.indexOf("/bravelix/user/unwatchspace.action"));
		TestHost.get(stop.substring(0, stop.indexOf('"')).replace("&amp;", "&"), "user:user");
		assertFalse(notifications.isUserWatchingPageOrSpace(user, ScreensSpace.space(), null));
	}
}
