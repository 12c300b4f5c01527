package com.zenfoundation.lucene;

import com.atlassian.bonnie.ILuceneConnection;
import com.bravelix.core.confluence.Confluence;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.util.ReaderUtil;

/**
 * Questions to Confluence's search index through its field infos (Confluence 5.2 and later).
 */
public class Lucene4 {
	/** True when a document of the index has a field of that name. */
	public static boolean fieldExists(final String fieldName) {
		return (Boolean) Confluence.getLuceneConnection().withReader(new ILuceneConnection.ReaderAction() {
			public Object perform(IndexReader reader) {
				return ReaderUtil.getMergedFieldInfos(reader).fieldInfo(fieldName) != null;
			}
		});
	}
}
