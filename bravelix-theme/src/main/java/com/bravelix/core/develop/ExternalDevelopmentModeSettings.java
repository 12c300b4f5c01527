package com.bravelix.core.develop;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The developer settings: per theme key, the external location of its files and whether to use
 * them, and whether the theme caches are on. They are kept in a properties file in the Bravelix
 * folder of the Confluence home, and every change is told to the registered listeners.
 */
public class ExternalDevelopmentModeSettings {
	protected static final String CACHES_DISABLED_KEY = "caches.disabled";
	protected static final String EXTERNAL_LOCATION_KEY = ".externalLocation";
	protected static final String USE_THEME_DEV_ENV_KEY = ".useThemeDevEnv";

	protected static List<BravelixDeveloperSettingsListener> listeners = new CopyOnWriteArrayList<BravelixDeveloperSettingsListener>();

	public static void addListener(BravelixDeveloperSettingsListener listener) {
		listeners.add(listener);
	}

	public static boolean cachesEnabled() {
		return !BravelixString.isSet(getSetting(CACHES_DISABLED_KEY));
	}

	public static void disableCaches() {
		setSetting(CACHES_DISABLED_KEY, "true");
	}

	public static void enableCaches() {
		setSetting(CACHES_DISABLED_KEY, null);
	}

	public static String getExternalLocation(String themeKey) {
		return getSetting(themeKey + EXTERNAL_LOCATION_KEY);
	}

	public static void setExternalLocation(String themeKey, String location) {
		setSetting(themeKey + EXTERNAL_LOCATION_KEY, location);
	}

	/** The stored checkbox value for the theme key; blank when development mode is off. */
	public static String shouldUseThemeDevEnv(String themeKey) {
		String value = getSetting(themeKey + USE_THEME_DEV_ENV_KEY);
		return value == null ? "" : value;
	}

	public static void setUseThemeDevEnv(String themeKey, String value) {
		setSetting(themeKey + USE_THEME_DEV_ENV_KEY, value);
	}

	protected static File getSettingsFile() {
		return new File(new File(Confluence.getConfluenceHome(), "bravelix"), "external-development.properties");
	}

	/** The settings as last read from the file; null until read. */
	protected static Properties settings;

	protected static synchronized Properties readSettings() {
		if (settings != null) return settings;
		settings = new Properties();
		File file = getSettingsFile();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			}
			catch (IOException ex) {
				BravelixLog.logError("Failed to read developer settings: " + file, ex);
			}
		}
		return settings;
	}

	protected static String getSetting(String key) {
		return BravelixString.trimToNull(readSettings().getProperty(key));
	}

	/** Stores the value (a blank value removes the setting) and tells every listener. */
	protected static void setSetting(String key, String value) {
		synchronized (ExternalDevelopmentModeSettings.class) {
			readSettings();
			if (BravelixString.isSet(value)) {
				settings.setProperty(key, value.trim());
			}
			else {
				settings.remove(key);
			}
			File file = getSettingsFile();
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				settings.store(out, "Bravelix developer settings");
			}
			catch (IOException ex) {
				BravelixLog.logError("Failed to save developer settings: " + file, ex);
			}
		}
		for (BravelixDeveloperSettingsListener listener : listeners) {
			listener.externalDevelopmentModeSettingsChanged();
		}
	}
}
