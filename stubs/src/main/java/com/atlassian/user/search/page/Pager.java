/* Stand-in for Confluence: the results of a user search, one after the other. */
package com.atlassian.user.search.page;

public interface Pager<T> extends Iterable<T> {
}
