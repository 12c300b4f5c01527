/*
 * Tests the /display/ path converters for blogs and attachments. Each converter's handles decides
 * whether a path belongs to it, and getPath gives the target: the blog view action with space,
 * year, month and optional day, or the attachment download path. The blog view tests then fetch
 * those paths through the test host and check the month calendar, the posts, the newer link and
 * space permissions. Posts come from the BRAND test data, looked up by title and date.
 */
package com.bravelix.theme.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.spring.container.ContainerManager;
import com.bravelix.TestHost;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixDate;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Calendar;

/** The /display/ paths of blogs and attachments, and the blog view they lead to. */
public class PathConvertersTest {
	/**
	 * Every blog target starts with this; the pageId after it is a post's id, or any page in the
	 * hidden-space test.
	 */
	private static final String VIEW = "/zen/blog/viewblogs.action?pageId=";

	@BeforeClass
	public static void startHost() throws Exception {
		TestHost.host();
	}

	/**
	 * The month is 1-based here and converted to Calendar's 0-based month, so post("Summer Party",
	 * 2024, 6, 20) asks for 20 June.
	 */
	private static long post(String title, int year, int month, int day) {
		Calendar date = Calendar.getInstance();
		date.set(year, month - 1, day);
		return Confluence.getPageManager().getBlogPost("BRAND", title, date).getId();
	}

	@Test
	public void eachConverterMapsItsPathToItsTargetAndLeavesAForeignPathAlone() throws Exception {
		long party = post("Summer Party", 2024, 6, 20);
		SimpleBlogPathConverter simple = new SimpleBlogPathConverter();
		assertTrue(simple.handles("blog-BRAND"));
		// The simple blog path points at the Summer Party post with today's year and month from
		// BravelixDate.
		assertEquals(VIEW + party + "&spaceKey=BRAND&year=" + BravelixDate.getYear() + "&month=" + BravelixDate.getMonth(),
				simple.getPath("blog-BRAND").getPath());
		assertFalse(simple.handles("blog-TEAM"));
		assertFalse(simple.handles("BRAND/Products"));

		BlogPathConverter blog = new BlogPathConverter();
		// A month path gets day=0 and the id of a post in that month, Spring Collection on 4
		// March. A day path passes its own day, 15, while pointing at Summer Sale of 10 June.
		assertEquals(VIEW + post("Spring Collection", 2024, 3, 4) + "&spaceKey=BRAND&year=2024&month=3&day=0",
				blog.getPath("BRAND/2024/3").getPath());
		assertEquals(VIEW + post("Summer Sale", 2024, 6, 10) + "&spaceKey=BRAND&year=2024&month=6&day=15",
				blog.getPath("BRAND/2024/6/15").getPath());
		assertTrue(blog.handles("BRAND/2024/6/15"));
		// These are rejected: another space, year 1969, month 13, day 32, and a year with no
		// month. The failing path is the assertion message.
		for (String foreign : new String[] { "TEAM/2024/3", "BRAND/1969/3", "BRAND/2024/13", "BRAND/2024/3/32", "BRAND/2024" }) {
			assertFalse(foreign, blog.handles(foreign));
		}

		PageAttachmentPathConverter attachment = new PageAttachmentPathConverter();
		// The + in the title stands for spaces, and the target uses the page id and the file name.
		// A missing file, a path with no page title, or a path with an extra segment is not
		// handled.
		assertEquals("/download/attachments/" + Confluence.getPage("MACROS", "Images and Areas").getId() + "/banner.png",
				attachment.getPath("attachment/MACROS/Images+and+Areas/banner.png").getPath());
		assertFalse(attachment.handles("attachment/MACROS/Images+and+Areas/missing.png"));
		assertFalse(attachment.handles("attachment/MACROS/banner.png"));
		assertFalse(attachment.handles("MACROS/Images+and+Areas/banner.png/x"));
		assertEquals("200", TestHost.get("/display/attachment/MACROS/Images+and+Areas/banner.png")[0]);
	}

	@Test
	public void aBlogPathLandsOnTheBlogViewWithTheMonthsCalendarItsPostsAndTheNewerOnes() throws Exception {
		String[] march = TestHost.get("/display/BRAND/2024/3");
		assertEquals("200", march[0]);
		String spring = "<a href=\"/confluence/display/BRAND/2024/03/04/Spring+Collection\">Spring Collection</a>";
		// The heading and day list use unpadded month and day numbers, while the links use
		// two-digit dates.
		assertTrue(march[1].contains("<h2>2024-3</h2>\n<ul>\n<li>4: " + spring + "</li>\n</ul>\n"));
		assertTrue(march[1].contains("<div class=\"blog-post\"><h2>" + spring + "</h2>\n<p>The spring collection is in the shops."));
		// March shows no older-posts link, and its newer link points at the next post, Summer
		// Party.
		assertFalse(march[1].contains("class=\"older\""));
		assertTrue(march[1].contains("<p class=\"newer\"><a href=\"/confluence/display/BRAND/2024/06/20/Summer+Party\">Newer posts</a></p>"));

		String june = TestHost.get("/display/blog-BRAND")[1];
		// Splitting on the marker and subtracting one counts the blog-post divs: three posts in
		// June.
		assertEquals(3, june.split("class=\"blog-post\"").length - 1);
		assertFalse(june.contains("class=\"newer\""));
		assertTrue(TestHost.get("/display/BRAND/2023/1")[1].contains("<p class=\"no-blog-posts\">There are no blog posts yet.</p>"));
	}

	@Test
	public void aBlogPathsPeriodStartsOnItsDayOrOnTheFirstOfItsMonth() {
		BlogPathConverter blog = new BlogPathConverter();
		// PathBits is an inner class and needs a converter instance. A day path starts on its day
		// and a month path on the 1st.
		assertEquals(15, blog.getPeriodStart(blog.new PathBits("BRAND/2024/6/15")).get(Calendar.DAY_OF_MONTH));
		Calendar march = blog.getPeriodStart(blog.new PathBits("BRAND/2024/3"));
		assertEquals(1, march.get(Calendar.DAY_OF_MONTH));
		assertEquals(Calendar.MARCH, march.get(Calendar.MONTH));
	}

	@Test
	public void theBlogViewListsNoPostsOfASpaceTheUserMayNotView() throws Exception {
		SpaceManager spaceManager = (SpaceManager) ContainerManager.getComponent("spaceManager");
		Space hidden = spaceManager.getSpace("HIDDEN");
		// The HIDDEN space and its post dated 5 June 2024 (month index 5) are created only when
		// missing, so a rerun against the same host makes no duplicate.
		if (hidden == null) {
			hidden = spaceManager.createSpace("HIDDEN", "Hidden", null, Confluence.getUser("admin"));
			BlogPost post = new BlogPost();
			post.setSpace(hidden);
			post.setTitle("Hidden News");
			post.setBodyAsString("<p>news</p>");
			Calendar date = Calendar.getInstance();
			date.set(2024, 5, 5);
			post.setCreationDate(date.getTime());
			Confluence.getPageManager().saveContentEntity(post, null, null);
		}
		// The pageId is a DOC page rather than a HIDDEN post, so the listing follows spaceKey: the
		// administrator sees the post, while the user and a signed-out visitor do not.
		String home = VIEW + Confluence.getPage("DOC", "Documentation Home").getId() + "&spaceKey=HIDDEN&year=2024&month=6";
		assertTrue(TestHost.get(home, "admin:admin")[1].contains("Hidden News"));
		assertFalse(TestHost.get(home, "user:user")[1].contains("Hidden News"));
		assertFalse(TestHost.get(home)[1].contains("Hidden News"));
		// The listing stays hidden from the user even with a BRAND post's id as pageId.
		assertFalse(TestHost.get(VIEW + post("Summer Party", 2024, 6, 20) + "&spaceKey=HIDDEN&year=2024&month=6", "user:user")[1]
				.contains("Hidden News"));
	}
}
