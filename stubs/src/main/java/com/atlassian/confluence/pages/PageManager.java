/* Stand-in for Confluence: finds, stores and versions pages and blog posts. */
package com.atlassian.confluence.pages;

import java.util.Calendar;
import java.util.List;

public class PageManager {
    /** The current page or blog post with this id, or null. */
    public AbstractPage getAbstractPage(long id) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Page getPage(long id) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Page getPage(String spaceKey, String title) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The blog posts of the space in the period (Calendar.MONTH, DATE or YEAR) around the day. */
    public List<BlogPost> getBlogPosts(String spaceKey, Calendar day, int period) {
        throw new UnsupportedOperationException("not written yet");
    }
}
