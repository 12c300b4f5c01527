/*
 * Shows a page of blog posts: up to POSTS_PER_PAGE posts going back from the current one, the
 * posts that start the newer and older pages, and a calendar of the requested month. Each result
 * is built on first use and kept in a field. isPermitted calls noBlogPosts first, which swaps a
 * regular page for an empty placeholder blog post so these getters see a blog post.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.BlogPostsCalendar;
import com.atlassian.confluence.pages.actions.ViewPageAction;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ViewBlogsAction extends ViewPageAction
	{
	public static final int POSTS_PER_PAGE = 5;

	protected String spaceKey;
	protected int year; // Full 4 digit year
	protected int month; // 1 based month number
	protected int day; // 1 based day number
	protected BravelixList posts;
	protected boolean noBlogPosts;
	protected BlogPostsCalendar calendar;
	protected BlogPost olderPagePost;
	protected BlogPost newerPagePost;

	public BlogPostsCalendar getCalendarForThisMonth()
		{
		if (calendar == null)
			{
			// Calendar months count from 0, so month 1 sets the first of January of the chosen
			// year.
			Calendar selectedMonth = Calendar.getInstance();

			// subtract 1 from monthOfYear, which starts counting at 1
			selectedMonth.set(getYear(), getMonth() - 1, 1);

			List blogPostsForMonth = pageManager.getBlogPosts(getSpaceKey(),
				selectedMonth, Calendar.MONTH);

			// create a calendar with the current month's blog posts and other
			// data.
			calendar = Confluence.blogPostsCalendar(selectedMonth,
				blogPostsForMonth, getSpace());

			calendar.setFirstPostInNextMonth(getFirstPostInNextMonth(selectedMonth));
			calendar.setLastPostInPreviousMonth(getLastPostInPreviousMonth(selectedMonth));
			}

		return calendar;
		}

	public int getDay()
		{
		return day;
		}

	public int getMonth()
		{
		return month;
		}

	public BlogPost getNewerPagePost()
		{
		if (newerPagePost == null)
			{
			// Walks forward from the newest shown post up to five steps; e.g. with only two newer
			// posts the walk ends on null and the newest post, previousPost, is kept.
			BlogPost blogPost = (BlogPost) getPosts().first();
			BlogPost previousPost = null;
			int count = 0;
			while (count < POSTS_PER_PAGE && blogPost != null)
				{
				previousPost = blogPost;
				blogPost = Confluence.findNextBlogPost(blogPost);
				count++;
				}
			newerPagePost = blogPost == null ? previousPost : blogPost;
			}
		// Null when the walk found no post newer than the current page; a computed null is not
		// cached and is recomputed on the next call.
		return newerPagePost == getPage() ? null : newerPagePost;
		}

	public BlogPost getOlderPagePost()
		{
		if (olderPagePost == null)
			{
			// The older page starts at the post just before the oldest one shown; a null result is
			// not cached.
			BlogPost lastPost = (BlogPost) getPosts().last();
			olderPagePost = lastPost == null ? null : Confluence
					.findPreviousBlogPost(lastPost);
			}
		return olderPagePost;
		}

	public BravelixList getPosts()
		{
		if (posts == null)
			{
			posts = new BravelixList();
			// A current page that is not a blog post leaves the list empty.
			BlogPost blogPost = getPage() instanceof BlogPost ?
					(BlogPost) getPage() : null;
			int count = 0;
			while (count < POSTS_PER_PAGE && blogPost != null)
				{
				posts.add(blogPost);
				blogPost = Confluence.findPreviousBlogPost(blogPost);
				count++;
				}
			}
		return posts;
		}

	public Space getSpace()
		{
		return Confluence.getSpace(getSpaceKey());
		}

	public String getSpaceKey()
		{
		return spaceKey;
		}

	public int getYear()
		{
		return year;
		}

	@Override
	public boolean isPermitted()
		{
		// noBlogPosts runs first and may swap in a placeholder in the requested space; the
		// superclass then checks the page shown, and the requested space must be viewable too.
		noBlogPosts();
		return super.isPermitted() && Confluence.getPermissionManager().hasPermission(
			getAuthenticatedUser(), Permission.VIEW, getSpace());
		}

	/**
	 * Return true even if there are no blog posts.
	 */
	public boolean isViewingBlogList()
		{
		return true;
		}

	public boolean noBlogPosts()
		{
		// Once set, the flag is never cleared; the placeholder has an empty body and belongs to
		// the requested space.
		if (Confluence.isPage(getPage()))
			{
			noBlogPosts = true;
			BlogPost placeholder = new BlogPost();
			placeholder.setSpace(getSpace());
			placeholder.setTitle("No Blog Posts Placeholder");
			placeholder.setBodyAsString("");
			placeholder.setCreationDate(new Date());
			setPage(placeholder);
			}
		return noBlogPosts;
		}

	public void setDay(int day)
		{
		this.day = day;
		}

	public void setMonth(int month)
		{
		this.month = month;
		}

	public void setSpaceKey(String spaceKey)
		{
		this.spaceKey = spaceKey;
		}

	public void setYear(int year)
		{
		this.year = year;
		}

	}
