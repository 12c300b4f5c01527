/* Stand-in for Confluence: which user (or anonymous) may download which temporary download path. */
package com.atlassian.confluence.importexport;

import com.atlassian.user.User;

import java.util.HashSet;
import java.util.Set;

public class GateKeeper {
    private final Set<String> keys = new HashSet<>();

    /** Lets the user (null: anonymous) download the path. */
    public synchronized void addKey(String path, User user) {
        keys.add(key(path, user));
    }

    public synchronized boolean isAccessPermitted(String path, User user) {
        return keys.contains(key(path, user));
    }

    private static String key(String path, User user) {
        return (user == null ? "" : user.getName()) + "|" + path;
    }
}
