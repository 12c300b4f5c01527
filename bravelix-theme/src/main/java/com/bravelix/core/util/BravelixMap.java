package com.bravelix.core.util;

import java.util.Map;

/**
 * Map helpers.
 */
@SuppressWarnings("rawtypes")
public class BravelixMap {

	/** Equal entries; null counts as an empty map. */
	public static boolean equal(Map a, Map b) {
		boolean aEmpty = a == null || a.isEmpty();
		boolean bEmpty = b == null || b.isEmpty();
		return aEmpty || bEmpty ? aEmpty == bEmpty : a.equals(b);
	}

	/** Removes the entries whose value is null or blank text. */
	public static void removeBlanks(Map map) {
		map.values().removeIf(value -> value == null || value instanceof String && !BravelixString.isSet((String) value));
	}
}
