/*
 * Maps 'blog-SPACE' paths, or a bare 'blog-' for the site home space, to the blog view action for
 * the current year and month, but only for spaces ThemePress accepts. getPath looks for the latest
 * blog post before now and falls back to the space home page when there is none.
 */
package com.bravelix.theme.servlet;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.servlet.simpledisplay.ConvertedPath;
import com.atlassian.confluence.servlet.simpledisplay.PathConverter;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixDate;
import com.bravelix.theme.util.ThemePress;

import java.util.Calendar;

public class SimpleBlogPathConverter implements PathConverter {
	protected static final String NEW_PATH = "/zen/blog/viewblogs.action";
	protected static final String SHORT_BLOG_PATH_PREFIX = "blog-";

	protected class PathBits {
		protected String spaceKey;

		public PathBits(String path) {
			// A path that is exactly 'blog-' (length 5) names no key, so the site home space is
			// used. 'blog-DOC' gives 'DOC'.
			spaceKey = (path.length() == SHORT_BLOG_PATH_PREFIX.length()) ?
				Confluence.getSiteHomeSpaceKey() :
				path.substring(SHORT_BLOG_PATH_PREFIX.length());
		}

		public String getSpaceKey() {
			return spaceKey;
		}
	}

	public boolean handles(String pathString) {
		if (!pathString.startsWith(SHORT_BLOG_PATH_PREFIX))
			return false;

		PathBits path = new PathBits(pathString);
		return ThemePress.isBravelix(path.getSpaceKey());
	}

	public ConvertedPath getPath(String pathString) {
		PathBits path = new PathBits(pathString);
		// The period ends at the current moment, so the lookup finds the post before now.
		BlogPost blogpost = Confluence.findPreviousBlogPost(path.getSpaceKey(), getPeriodEnd(path).getTime());
		ConvertedPath convertedPath = new ConvertedPath(NEW_PATH);
		convertedPath.addParameter("pageId", blogpost != null ? blogpost
				.getIdAsString() : Confluence.getSpace(path.getSpaceKey())
				.getHomePage().getIdAsString());
		convertedPath.addParameter("spaceKey", path.getSpaceKey());
		// The year and month come from BravelixDate, because this path carries no date.
		convertedPath.addParameter("year", String.valueOf(BravelixDate.getYear()));
		convertedPath.addParameter("month", String.valueOf(BravelixDate.getMonth()));
		return convertedPath;
	}

	public Calendar getPeriodStart(PathBits path) {
		Calendar calendar = Calendar.getInstance();
		// The current year and month are read before clear() wipes them, which gives midnight on
		// the first day of this month.
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		calendar.clear();
		calendar.set(year, month, 1);
		return calendar;
	}

	public Calendar getPeriodEnd(PathBits path) {
		return Calendar.getInstance();
	}
}
