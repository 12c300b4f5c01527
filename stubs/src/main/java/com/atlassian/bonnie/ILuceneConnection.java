/* Stand-in for Confluence: the connection to the search index. */
package com.atlassian.bonnie;

public interface ILuceneConnection {
}
