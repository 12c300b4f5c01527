package com.bravelix.core.confluence;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.util.BravelixBoolean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The plug-in's values kept in Confluence's Bandana store, by key: in a space's context, or in
 * the global context when the space is null. A space's entry does not fall back to the global one.
 */
public class BravelixBandanaManager {

	public static String getEntry(Space space, String key) {
		Object value = getBandanaManager().getValue(context(space), key, false);
		return value == null ? null : value.toString();
	}

	public static String getEntry(Space space, String key, String defaultValue) {
		String value = getEntry(space, key);
		return value == null ? defaultValue : value;
	}

	public static boolean getBooleanEntry(Space space, String key) {
		return getBooleanEntry(space, key, false);
	}

	public static boolean getBooleanEntry(Space space, String key, boolean defaultValue) {
		return BravelixBoolean.booleanValue(getEntry(space, key), defaultValue);
	}

	public static void saveEntry(Space space, String key, String value) {
		getBandanaManager().setValue(context(space), key, value);
	}

	public static void deleteEntry(Space space, String key) {
		getBandanaManager().removeValue(context(space), key);
	}

	/** Every key of the context with its value. */
	public static Map getBandanaContents(Space space) {
		Map<String, Object> contents = new LinkedHashMap<String, Object>();
		for (String key : getBandanaManager().getKeys(context(space))) {
			contents.put(key, getBandanaManager().getValue(context(space), key, false));
		}
		return contents;
	}

	protected static ConfluenceBandanaContext context(Space space) {
		return space == null ? new ConfluenceBandanaContext() : new ConfluenceBandanaContext(space);
	}

	protected static BandanaManager getBandanaManager() {
		return Confluence.getBandanaManager();
	}
}
