/* Stand-in for Confluence: the view of a page or blog post (for users who may view it), with the neighbouring months' blog posts. */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.spring.container.ContainerManager;

import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class ViewPageAction extends AbstractPageAwareAction {
    @Override
    public boolean isPermitted() {
        return super.isPermitted() && ((PermissionManager) ContainerManager.getComponent("permissionManager"))
                .hasPermission(getAuthenticatedUser(), Permission.VIEW, getPage());
    }

    /** The earliest blog post of the space in the month after the given day's month, or null. */
    public BlogPost getFirstPostInNextMonth(Calendar day) {
        return postOfMonth(day, 1, false);
    }

    /** The latest blog post of the space in the month before the given day's month, or null. */
    public BlogPost getLastPostInPreviousMonth(Calendar day) {
        return postOfMonth(day, -1, true);
    }

    private BlogPost postOfMonth(Calendar day, int months, boolean latest) {
        if (getSpace() == null) return null;
        Calendar month = (Calendar) day.clone();
        month.add(Calendar.MONTH, months);
        List<BlogPost> posts = pageManager.getBlogPosts(getSpace().getKey(), month, Calendar.MONTH);
        Comparator<BlogPost> byDate = Comparator.comparing(BlogPost::getCreationDate);
        return posts.stream().max(latest ? byDate : byDate.reversed()).orElse(null);
    }
}
