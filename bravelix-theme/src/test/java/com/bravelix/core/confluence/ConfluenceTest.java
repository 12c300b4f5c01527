/*
 * Calls the Confluence helper directly inside the running host, with the current user set on the
 * thread instead of going through HTTP. It checks permission queries against groups, space
 * permissions and page restrictions, and page and blog lookups in the seeded DOC and TEAM spaces.
 */
package com.bravelix.core.confluence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.bravelix.TestHost;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConfluenceTest {
	@BeforeClass
	public static void startHost() throws Exception {
		TestHost.host();
	}

	/**
	 * The signed-in user is held per thread, so clearing it after each test keeps one test's user
	 * out of the next.
	 */
	@After
	public void signOut() {
		AuthenticatedUserThreadLocal.set(null);
	}

	/**
	 * A null username leaves the thread anonymous, as the third block of the permission test
	 * needs.
	 */
	private static void signIn(String username) {
		AuthenticatedUserThreadLocal.set(Confluence.getUser(username));
	}

	@Test
	public void permissionsFollowTheGroupsTheSpacePermissionsAndTheRestrictions() throws Exception {
		Page home = Confluence.getSpaceHomePage("DOC");
		Page notes = Confluence.getPage("DOC", "Administration Notes");
		signIn("admin");
		assertTrue(Confluence.isConfluenceAdministrator());
		assertTrue(Confluence.canAdministerSpace("DOC"));
		assertTrue(Confluence.getPermittedChildren(home).contains(notes));

		signIn("user");
		assertFalse(Confluence.isConfluenceAdministrator());
		assertFalse(Confluence.canAdministerSpace("DOC"));
		assertTrue(Confluence.canEdit(home) && Confluence.canBlog("TEAM") && Confluence.canCreateSpace());
		// user may edit the home page yet doesn't see Administration Notes among its children,
		// because that page has restrictions.
		assertFalse(Confluence.getPermittedChildren(home).contains(notes));
		assertTrue(Confluence.hasRestrictions(notes));

		signIn(null);
		assertTrue(Confluence.isAnonymousUser());
		assertFalse(Confluence.canEdit(home) || Confluence.canComment("DOC") || Confluence.canCreateSpace());
		// A space key that does not exist gives false rather than an exception.
		assertFalse(Confluence.canAdministerSpace("NOSUCHSPACE"));
	}

	@Test
	public void findsPagesAndBlogPostsBySpaceTitleAndId() throws Exception {
		Page installation = Confluence.getPage("DOC", "Installation");
		assertEquals("Getting Started", Confluence.getParent(installation).getTitle());
		assertSame(Confluence.getSpaceHomePage("DOC"), Confluence.getAncestors(installation).get(0));
		// The "space:title#anchor" form resolves by space and title, and the anchor is ignored.
		assertSame(installation, Confluence.getPageFromSpaceKeyAndTitle("DOC:Installation#steps"));
		assertSame(installation, Confluence.getPageOrBlogPost(installation.getIdAsString()));
		assertNull(Confluence.getPage("TEAM", "Installation"));
		// A title is not an id, so this lookup finds nothing.
		assertNull(Confluence.getPageOrBlogPost("Installation"));

		BlogPost post = Confluence.findPreviousBlogPost("TEAM", new Date());
		assertEquals("Welcome to the Team Blog", post.getTitle());
		assertNull(Confluence.getPage("TEAM", post.getTitle()));
		assertTrue(Confluence.isBlog(post.getIdAsString()));
		// The cutoff lies before the welcome post, so no earlier post exists and the result is
		// null.
		assertNull(Confluence.findPreviousBlogPost("TEAM", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-03")));
		// A blog post's URL puts its year, month and day before the title, with each space in the
		// title turned into a plus sign.
		assertEquals("/confluence/display/TEAM/2024/03/04/Welcome+to+the+Team+Blog", Confluence.getPageURL(post));
	}
}
