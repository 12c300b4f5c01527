/*
 * Stand-in for Confluence: what a user may do with a space, a page or blog post (and its old versions) or an
 * attachment, from the space permissions and from view restrictions on pages and their ancestors.
 */
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.atlassian.confluence.security.SpacePermission.*;

/**
 * PermissionManager is an interface in Confluence but a class here, built on the space permissions
 * and an in-memory map of view restrictions; Confluence also has edit restrictions on pages, which
 * this stub does not check.
 */
public class PermissionManager {
    private final SpacePermissionManager spacePermissionManager;
    private final UserAccessor userAccessor;
    /** Content id to the users and groups that alone may view it (and what lies below it). */
    private final Map<Long, Set<String>> viewRestrictions = new HashMap<>();

    public PermissionManager(SpacePermissionManager spacePermissionManager, UserAccessor userAccessor) {
        this.spacePermissionManager = spacePermissionManager;
        this.userAccessor = userAccessor;
    }

    public boolean isConfluenceAdministrator(User user) {
        return user != null && userAccessor.getGroupNames(user).contains(SpacePermissionManager.ADMINISTRATORS_GROUP);
    }

    public boolean hasPermission(User user, Permission permission, Object target) {
        if (target instanceof Space) {
            String type = permission == Permission.VIEW ? VIEWSPACE_PERMISSION
                    : permission == Permission.EDIT ? CREATEEDIT_PAGE_PERMISSION
                    : permission == Permission.EXPORT ? EXPORT_SPACE_PERMISSION : ADMINISTER_SPACE_PERMISSION;
            return spacePermissionManager.hasPermission(type, (Space) target, user);
        }
        if (target instanceof AbstractPage) {
            AbstractPage page = (AbstractPage) ((AbstractPage) target).getLatestVersion();
            if (!isPermittedByRestrictions(user, page)) return false;
            boolean blog = page instanceof BlogPost;
            String type = permission == Permission.VIEW || permission == Permission.EXPORT ? VIEWSPACE_PERMISSION
                    : permission == Permission.EDIT ? (blog ? EDITBLOG_PERMISSION : CREATEEDIT_PAGE_PERMISSION)
                    : permission == Permission.REMOVE ? (blog ? REMOVE_BLOG_PERMISSION : REMOVE_PAGE_PERMISSION)
                    : permission == Permission.SET_PERMISSIONS ? SET_PAGE_PERMISSIONS_PERMISSION : ADMINISTER_SPACE_PERMISSION;
            return spacePermissionManager.hasPermission(type, page.getSpace(), user);
        }
        if (target instanceof Attachment) {
            ContentEntityObject content = ((Attachment) target).getContent();
            if (!hasPermission(user, Permission.VIEW, content)) return false;
            if (permission == Permission.VIEW || permission == Permission.EXPORT) return true;
            String type = permission == Permission.REMOVE ? REMOVE_ATTACHMENT_PERMISSION : CREATE_ATTACHMENT_PERMISSION;
            return spacePermissionManager.hasPermission(type, ((AbstractPage) content).getSpace(), user);
        }
        // Any other target gives false here, while Confluence also judges other content, such as
        // comments.
        return false;
    }

    /** Lets only these users and groups view the content and the pages below it. */
    public synchronized void addViewRestriction(ContentEntityObject content, String userOrGroup) {
        // Confluence has no such method; there, restrictions are content permissions kept by its
        // content permission manager.
        viewRestrictions.computeIfAbsent(content.getLatestVersion().getId(), id -> new HashSet<>()).add(userOrGroup);
    }

    /** Whether the page or one of its ancestors has a view restriction. */
    public synchronized boolean hasViewRestrictions(AbstractPage page) {
        for (AbstractPage p : withAncestors(page)) {
            if (viewRestrictions.containsKey(p.getId())) return true;
        }
        return false;
    }

    private synchronized boolean isPermittedByRestrictions(User user, AbstractPage page) {
        if (isConfluenceAdministrator(user)) return true;
        for (AbstractPage p : withAncestors(page)) {
            Set<String> allowed = viewRestrictions.get(p.getId());
            if (allowed == null) continue;
            if (user == null) return false;
            boolean permitted = allowed.contains(user.getName());
            for (String group : userAccessor.getGroupNames(user)) permitted |= allowed.contains(group);
            if (!permitted) return false;
        }
        return true;
    }

    private static List<AbstractPage> withAncestors(AbstractPage page) {
        AbstractPage current = (AbstractPage) page.getLatestVersion();
        List<AbstractPage> pages = new ArrayList<>();
        if (current instanceof Page) pages.addAll(((Page) current).getAncestors());
        pages.add(current);
        return pages;
    }
}
