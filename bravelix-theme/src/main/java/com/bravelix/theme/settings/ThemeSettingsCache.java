package com.bravelix.theme.settings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the merged theme settings of the site, a space or a page under their cache key until
 * resetSettingsCache drops them all.
 */
public class ThemeSettingsCache {
	/** Wrapped so that each single get, put or clear from concurrent requests is atomic. */
	protected static Map<String, Object> settingsCache = Collections.synchronizedMap(new HashMap<String, Object>());

	/** Returns null when nothing is cached under the key. */
	public static Object get(String key) {
		return settingsCache.get(key);
	}

	public static void set(String key, Object settings) {
		settingsCache.put(key, settings);
	}

	public static void resetSettingsCache() {
		settingsCache.clear();
	}
}
