/*
 * Stand-in for Confluence: the space and global permissions granted to groups, users and anonymous users,
 * in memory. Members of confluence-administrators hold every permission.
 */
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import java.util.HashSet;
import java.util.Set;

public class SpacePermissionManager {
    public static final String ADMINISTRATORS_GROUP = "confluence-administrators";
    private final UserAccessor userAccessor;
    private final Set<String> grants = new HashSet<>();

    public SpacePermissionManager(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    /**
     * Grants the permission in the space (null: a global permission) to the group, or to the user,
     * or, both null, to anonymous users.
     */
    public synchronized void savePermission(String type, Space space, String group, String userName) {
        grants.add(key(type, space, group == null ? null : "group:" + group, userName == null ? null : "user:" + userName));
    }

    /** Whether the user (null: anonymous) holds the permission in the space (null: globally). */
    public synchronized boolean hasPermission(String type, Space space, User user) {
        if (user == null) return grants.contains(key(type, space, null, null));
        if (grants.contains(key(type, space, null, "user:" + user.getName()))) return true;
        for (String group : userAccessor.getGroupNames(user)) {
            if (group.equals(ADMINISTRATORS_GROUP) || grants.contains(key(type, space, "group:" + group, null))) return true;
        }
        return false;
    }

    private static String key(String type, Space space, String group, String user) {
        return type + "|" + (space == null ? "" : space.getKey()) + "|" + (group != null ? group : user != null ? user : "anonymous");
    }
}
