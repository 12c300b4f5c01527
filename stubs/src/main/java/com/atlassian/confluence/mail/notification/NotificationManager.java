/* Stand-in for Confluence: which users watch which spaces, in memory. */
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

import java.util.HashSet;
import java.util.Set;

public class NotificationManager {
    private final Set<String> watches = new HashSet<>();

    public synchronized void addSpaceNotification(User user, Space space) {
        watches.add(user.getName() + "|space|" + space.getKey());
    }

    public synchronized void removeSpaceNotification(User user, Space space) {
        watches.remove(user.getName() + "|space|" + space.getKey());
    }

    /** Whether the user watches the space (if given); the plug-in watches spaces only, not pages. */
    public synchronized boolean isUserWatchingPageOrSpace(User user, Space space, AbstractPage page) {
        return user != null && space != null && watches.contains(user.getName() + "|space|" + space.getKey());
    }
}
