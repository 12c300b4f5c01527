/* Stand-in for Confluence: the users' watches of spaces (component "notificationManager"). */
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationManager {
    private final Set<String> spaceWatches = ConcurrentHashMap.newKeySet();

    public void addSpaceNotification(User user, Space space) {
        spaceWatches.add(user.getName() + "/" + space.getKey());
    }

    public void removeSpaceNotification(User user, Space space) {
        spaceWatches.remove(user.getName() + "/" + space.getKey());
    }
}
