/* Stand-in for Confluence: each user's favourite content, in the order it was marked, in memory. */
package com.atlassian.confluence.core;

import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavouriteManager {
    private final Map<String, List<ContentEntityObject>> favourites = new HashMap<>();

    public synchronized void addPageToFavourites(User user, ContentEntityObject content) {
        List<ContentEntityObject> list = favourites.computeIfAbsent(user.getName(), name -> new ArrayList<>());
        if (!list.contains(content)) list.add(content);
    }

    public synchronized boolean isUserFavourite(User user, ContentEntityObject content) {
        return user != null && favourites.getOrDefault(user.getName(), List.of()).contains(content);
    }

    /** The user's favourites; none for anonymous. */
    public synchronized List<ContentEntityObject> getFavouriteContent(User user) {
        return user == null ? new ArrayList<>() : new ArrayList<>(favourites.getOrDefault(user.getName(), List.of()));
    }
}
