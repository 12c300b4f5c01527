/*
 * Maps short blog paths of the form spaceKey/year/month[/day] onto the blog view action, but only
 * for spaces that ThemePress accepts. handles checks the segment count and the parsed values.
 * getPath then parses the same string again and finds the latest blog post before the period's
 * end, falling back to the space home page. It passes the date parts on as request parameters.
 */
package com.bravelix.theme.servlet;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.servlet.simpledisplay.ConvertedPath;
import com.atlassian.confluence.servlet.simpledisplay.PathConverter;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixDate;
import com.bravelix.theme.util.ThemePress;

import java.util.Calendar;
import java.util.StringTokenizer;

public class BlogPathConverter implements PathConverter {
	protected static final String NEW_PATH = "/zen/blog/viewblogs.action";

	protected class PathBits {
		protected String spaceKey;
		protected int year;
		protected int month;
		protected int day;

		public PathBits(String path) {
			// Parsing stops at the first missing or non-numeric segment and the exception is
			// swallowed, so any field not reached keeps its default of null or 0. A three-segment
			// path such as KEY/2020/5 leaves day at 0.
			try {
				StringTokenizer st = new StringTokenizer(path, "/");
				setSpaceKey(st.nextToken());
				setYear(Integer.parseInt(st.nextToken()));
				setMonth(Integer.parseInt(st.nextToken()));
				setDay(Integer.parseInt(st.nextToken()));
			} catch (Exception ex) {
				/* do nothing */
			}
		}

		public String getSpaceKey() {
			return spaceKey;
		}

		public void setSpaceKey(String spaceKey) {
			this.spaceKey = spaceKey;
		}

		public int getYear() {
			return year;
		}

		public void setYear(int year) {
			this.year = year;
		}

		public int getMonth() {
			return month;
		}

		public void setMonth(int month) {
			this.month = month;
		}

		public int getDay() {
			return day;
		}

		public void setDay(int day) {
			this.day = day;
		}
	}

	public boolean handles(String pathString) {
		StringTokenizer st = new StringTokenizer(pathString, "/");
		// Only three or four segments qualify, so KEY/2020 and KEY/2020/5/1/x are rejected before
		// any parsing.
		if (st.countTokens() < 3 || st.countTokens() > 4) {
			return false;
		}

		PathBits path = new PathBits(pathString);
		if (!ThemePress.isBravelix(path.getSpaceKey())) {
			return false;
		}
		if (path.getYear() < 1970) {
			return false;
		}
		if (path.getMonth() < 1 || path.getMonth() > 12) {
			return false;
		}
		// Only an upper bound is checked here, so the day 0 left by a three-segment path passes
		// and stands for the whole month.
		if (path.getDay() > 31) {
			return false;
		}
		
		return ThemePress.isBravelix(path.getSpaceKey());
	}

	public ConvertedPath getPath(String pathString) {
		PathBits path = new PathBits(pathString);
		// The end of the period comes from BravelixDate, given the raw year, month and day (0 when
		// the path has no day). The post found is the one before that time.
		BlogPost blogpost = Confluence.findPreviousBlogPost(path.getSpaceKey(), getPeriodEnd(path).getTime());
		ConvertedPath convertedPath = new ConvertedPath(NEW_PATH);
		// With no earlier post, the space home page id is used instead. This relies on the space
		// existing and having a home page.
		convertedPath.addParameter("pageId", blogpost != null ? blogpost
				.getIdAsString() : Confluence.getSpace(path.getSpaceKey())
				.getHomePage().getIdAsString());
		convertedPath.addParameter("spaceKey", path.getSpaceKey());
		convertedPath.addParameter("year", String.valueOf(path.getYear()));
		convertedPath.addParameter("month", String.valueOf(path.getMonth()));
		// The day is sent even when it is 0, so a month path reaches the action with day=0.
		convertedPath.addParameter("day", String.valueOf(path.getDay()));
		return convertedPath;
	}

	public Calendar getPeriodStart(PathBits path) {
		Calendar calendar = Calendar.getInstance();
		// clear() resets every field, time of day included, so the result is midnight in the
		// default time zone.
		calendar.clear();
		// Calendar months are zero-based, hence month - 1. Math.max gives the path's day, or day 1
		// for day 0 (no day segment).
		calendar.set(path.getYear(), path.getMonth() - 1, Math.max(1, path.getDay()));
		return calendar;
	}

	public Calendar getPeriodEnd(PathBits path) {
		return BravelixDate.getPeriodEnd(path.getYear(), path.getMonth(), path.getDay());
	}
}
