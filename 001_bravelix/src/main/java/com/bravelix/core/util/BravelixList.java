package com.bravelix.core.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list with helpers for the plug-in's lists of names and content.
 */
@SuppressWarnings({ "rawtypes", "unchecked", "serial" })
public class BravelixList extends ArrayList {
	public BravelixList(Collection items) {
		super(items);
	}

	/** The elements as text, with the separator between each two. */
	public String join(String separator) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < size(); i++) {
			buffer.append((i == 0) ? "" : separator).append(get(i));
		}
		return buffer.toString();
	}
}
