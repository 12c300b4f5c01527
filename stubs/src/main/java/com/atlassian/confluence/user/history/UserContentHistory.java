/* Stand-in for Confluence: the content each user viewed, newest first, in memory. */
package com.atlassian.confluence.user.history;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserContentHistory {
    private final Map<String, List<ContentEntityObject>> history = new HashMap<>();

    /** Puts the content first in the user's history; anonymous views are not kept. */
    public synchronized void addToHistory(User user, ContentEntityObject content) {
        if (user == null) return;
        List<ContentEntityObject> list = history.computeIfAbsent(user.getName(), name -> new ArrayList<>());
        list.remove(content);
        list.add(0, content);
    }

    public synchronized List<ContentEntityObject> getHistory(User user) {
        return user == null ? new ArrayList<>() : new ArrayList<>(history.getOrDefault(user.getName(), List.of()));
    }
}
