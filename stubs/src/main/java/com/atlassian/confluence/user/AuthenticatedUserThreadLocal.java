/* Stand-in for Confluence: the user of the request the current thread serves; null for anonymous. */
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<User> USER = new ThreadLocal<>();

    public static User get() {
        return USER.get();
    }

    public static void set(User user) {
        USER.set(user);
    }
}
