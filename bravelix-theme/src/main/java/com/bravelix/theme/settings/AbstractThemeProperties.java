/*
 * Holds one theme's settings as a map read on first use from a properties file that a subclass
 * names, and reads and writes values in that map. Every accessor goes through getSettings, so
 * changes made with set stay in memory on that map and never reach the file.
 */
package com.bravelix.theme.settings;

import com.atlassian.core.util.PropertyUtils;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixNumber;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public abstract class AbstractThemeProperties {
    protected Map settings;

    protected Map defaultSettings() {
        try {
            return PropertyUtils.getPropertiesFromStream(ThemeResourceServlet
                .themeResource(getPropertiesFile()));
        }
        catch (FileNotFoundException e) {
            BravelixLog.logError("Failed to read theme settings from file: "
                + getPropertiesFile(), e);
            // An empty map keeps callers working when the file is missing: each lookup then finds
            // nothing.
            return new Properties();
        }
    }

    public String get(String key) {
        // Values stored with set(String, Object) must be Strings, or this cast throws
        // ClassCastException.
        return (String) getSettings().get(key);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return BravelixBoolean.booleanValue(get(key), defaultValue);
    }

    public int getInteger(String key) {
        return BravelixNumber.integerValue(get(key));
    }

    abstract protected String getPropertiesFile();

    protected Map getSettings() {
        // Passing null to setSettings makes the next call read the file again.
        if (settings == null) {
            settings = defaultSettings();
        }
        return settings;
    }

    @SuppressWarnings({"unchecked", "rawtypes" })
    public Map getSettingsCopy() {
        // Changes to the copy's entries leave the held map unchanged.
        return new HashMap(getSettings());
    }

    public boolean is(String key) {
        return BravelixBoolean.booleanValue(get(key));
    }

    public void set(String aKey, boolean aBoolean) {
        getSettings().put(aKey, BravelixBoolean.valueFromBoolean(aBoolean));
    }

    public void set(String key, Object value) {
        getSettings().put(key, value);
    }

    @SuppressWarnings({"unchecked", "rawtypes" })
    protected void setSettings(Map settings) {
        this.settings = settings;
    }
}
