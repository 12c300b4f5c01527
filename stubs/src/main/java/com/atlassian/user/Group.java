/* Stand-in for Confluence: a group of users. */
package com.atlassian.user;

public interface Group {
    String getName();
}
