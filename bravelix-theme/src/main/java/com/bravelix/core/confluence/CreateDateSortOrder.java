package com.bravelix.core.confluence;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders content by its creation date: oldest first when ascending, else newest first. Content
 * without a date comes last.
 */
public class CreateDateSortOrder implements Comparator<ContentEntityObject> {
	protected final boolean ascending;

	public CreateDateSortOrder(boolean ascending) {
		this.ascending = ascending;
	}

	public int compare(ContentEntityObject a, ContentEntityObject b) {
		Date first = a.getCreationDate();
		Date second = b.getCreationDate();
		if (first == null || second == null) {
			return first == second ? 0 : first == null ? 1 : -1;
		}
		return ascending ? first.compareTo(second) : second.compareTo(first);
	}
}
