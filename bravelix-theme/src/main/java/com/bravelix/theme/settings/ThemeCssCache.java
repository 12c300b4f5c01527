package com.bravelix.theme.settings;

import com.bravelix.theme.util.ThemePress;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ThemeCssCache
{
    /**
     * Wrapped so that each single get, put, remove or clear call from concurrent requests is
     * atomic.
     */
    protected static Map<String, String> cssCache = Collections.synchronizedMap(
        new HashMap<String, String>());

    /** The file list each bundle was built from, so that the bundle can be built again. */
    protected static Map<String, String> fileLists = Collections.synchronizedMap(
        new HashMap<String, String>());

    /** Gets the current cssCache. */
    protected static Map<String, String> getCssCache()
    {
        return cssCache;
    }

    /** Reset the entire cssCache. */
    public static void resetCssCache()
    {
        cssCache.clear();
    }

    /** Reset bundleName. */
    public static void resetBundle(String bundleName)
    {
        getCssCache().remove(bundleName);
    }

    /**
     * Returns null when the bundle was never cached or has been reset.
     */
    public static String get(Object bundleName)
    {
        return getCssCache().get(bundleName);
    }

    public static void set(String bundleName, String cssBlob)
    {
        ThemePress.timestamp("Caching: " + bundleName);
        getCssCache().put(bundleName, cssBlob);
    }

    public static void set(String bundleName, String fileList, String cssBlob)
    {
        fileLists.put(bundleName, fileList);
        set(bundleName, cssBlob);
    }

    /**
     * Returns null when no bundle of that name was built from a file list.
     */
    public static String getFileList(String bundleName)
    {
        return fileLists.get(bundleName);
    }

}
