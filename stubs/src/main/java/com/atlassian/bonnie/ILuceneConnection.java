/* Stand-in for Confluence: the search index of the content (component "luceneConnection"). */
package com.atlassian.bonnie;

import org.apache.lucene.index.IndexReader;

import java.io.IOException;

public interface ILuceneConnection {
    /** Runs the action with a reader of the index as it is now; gives the action's result. */
    Object withReader(ReaderAction action);

    interface ReaderAction {
        Object perform(IndexReader reader) throws IOException;
    }
}
