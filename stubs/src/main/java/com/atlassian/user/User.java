/* Stand-in for Confluence: a user. */
package com.atlassian.user;

public interface User {
    String getName();

    String getFullName();

    String getEmail();
}
