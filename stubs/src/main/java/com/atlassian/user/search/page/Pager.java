/* Stand-in for Confluence: the results of a user or group search, to iterate over. */
package com.atlassian.user.search.page;

public interface Pager<T> extends Iterable<T> {
}
