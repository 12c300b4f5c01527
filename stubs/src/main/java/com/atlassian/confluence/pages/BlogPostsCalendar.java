/* Stand-in for Confluence: one month of a space's blog posts, by day, with the nearest posts outside it. */
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BlogPostsCalendar {
    private final List<BlogPost> posts;
    private BlogPost firstPostInNextMonth;
    private BlogPost lastPostInPreviousMonth;

    public BlogPostsCalendar(List<BlogPost> posts) {
        this.posts = posts;
    }

    /** The posts of the month posted on the day (1 to 31). */
    public List<BlogPost> getPostsForDay(int day) {
        List<BlogPost> found = new ArrayList<>();
        Calendar posted = Calendar.getInstance();
        for (BlogPost post : posts) {
            posted.setTime(post.getCreationDate());
            if (posted.get(Calendar.DATE) == day) found.add(post);
        }
        return found;
    }

    public BlogPost getFirstPostInNextMonth() {
        return firstPostInNextMonth;
    }

    public void setFirstPostInNextMonth(BlogPost firstPostInNextMonth) {
        this.firstPostInNextMonth = firstPostInNextMonth;
    }

    public BlogPost getLastPostInPreviousMonth() {
        return lastPostInPreviousMonth;
    }

    public void setLastPostInPreviousMonth(BlogPost lastPostInPreviousMonth) {
        this.lastPostInPreviousMonth = lastPostInPreviousMonth;
    }
}
