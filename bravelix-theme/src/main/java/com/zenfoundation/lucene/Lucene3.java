package com.zenfoundation.lucene;

import com.atlassian.bonnie.ILuceneConnection;
import com.bravelix.core.confluence.Confluence;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;

/**
 * Questions to Confluence's search index in the Lucene 3 API (Confluence before 5.2).
 */
public class Lucene3 {
	/**
	 * True when the index holds a term of the field named by the search term, for example
	 * "states-vector-DOC".
	 */
	public static boolean isSearchTermInIndex(final String term) {
		return (Boolean) Confluence.getLuceneConnection().withReader(new ILuceneConnection.ReaderAction() {
			public Object perform(IndexReader reader) throws IOException {
				// The enumeration starts at the first term at or after the field's empty term.
				TermEnum terms = reader.terms(new Term(term));
				try {
					return terms.term() != null && term.equals(terms.term().field());
				}
				finally {
					terms.close();
				}
			}
		});
	}
}
