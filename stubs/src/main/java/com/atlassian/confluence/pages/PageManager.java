/* Stand-in for Confluence: finds, stores and versions pages and blog posts. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.spaces.Space;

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

    /** The pages of the space that have no parent. */
    public List<Page> getTopLevelPages(Space space) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The blog posts of the space in the period (Calendar.MONTH, DATE or YEAR) around the day. */
    public List<BlogPost> getBlogPosts(String spaceKey, Calendar day, int period) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Saves the content as its new current version; original is a copy of it as it was before the change. */
    public void saveContentEntity(ContentEntityObject current, ContentEntityObject original, SaveContext context) {
        throw new UnsupportedOperationException("not written yet");
    }
}
