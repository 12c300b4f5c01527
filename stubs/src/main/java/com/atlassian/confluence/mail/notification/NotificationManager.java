/* Stand-in for Confluence: which users watch which pages, blog posts and spaces, in memory. */
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

import java.util.HashSet;
import java.util.Set;

public class NotificationManager {
    private final Set<String> watches = new HashSet<>();

    public synchronized void addPageNotification(User user, AbstractPage page) {
        watches.add(user.getName() + "|page|" + page.getLatestVersion().getId());
    }

    public synchronized void removePageNotification(User user, AbstractPage page) {
        watches.remove(user.getName() + "|page|" + page.getLatestVersion().getId());
    }

    public synchronized void addSpaceNotification(User user, Space space) {
        watches.add(user.getName() + "|space|" + space.getKey());
    }

    public synchronized void removeSpaceNotification(User user, Space space) {
        watches.remove(user.getName() + "|space|" + space.getKey());
    }

    /** Whether the user watches the page (if given) or the space (if given). */
    public synchronized boolean isUserWatchingPageOrSpace(User user, Space space, AbstractPage page) {
        if (user == null) return false;
        return page != null && watches.contains(user.getName() + "|page|" + page.getLatestVersion().getId())
                || space != null && watches.contains(user.getName() + "|space|" + space.getKey());
    }
}
