/*
 * Builds and keeps the combined JavaScript for each cache key in a Guava cache, which loads on
 * first request and drops an entry four hours after its last access. BravelixThemeSettings decodes
 * the key into the theme name and into whether the key asks for the theme's custom code or for the
 * shared libraries plus plugin scripts. Lookups and resets are synchronized on the class, so loads
 * and resets run one at a time.
 */
package com.bravelix.theme.settings;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class ThemeJavaScriptCache {
    static protected Cache<String, String> cache;

    static protected Cache<String, String> getCache() {
        // Built lazily on first use through the synchronized methods.
        if (cache == null) {
            cache =
                CacheBuilder.newBuilder()
                    .expireAfterAccess(4, TimeUnit.HOURS)
                    .build(new CacheLoader<String, String>() {
                        @Override
                        public String load(String cacheKey) {
                            String themeName =
                                BravelixThemeSettings.getThemeNameFromCacheKey(cacheKey);
                            // A custom-code key produces only the theme's own scripts. Every other
                            // key produces the Bravelix libraries followed by plugin scripts, so one
                            // page needs both bundles to get all three.
                            boolean customCode =
                                BravelixThemeSettings.isCacheKeyForCustomCode(cacheKey);
                            
                            // The capacity is only a starting size.
                            StringBuilder buffer = new StringBuilder(500000);

                            if (customCode) {
                                // Theme properties come through BravelixThemeSettings here, while
                                // the CSS cache asks ThemeProperties directly.
                                String javascriptFromTheme =
                                    BravelixThemeSettings.getThemeProperties(
                                        themeName).getJavascriptFiles();

                                // process theme javascript files
                                BravelixThemeSettings.readJavascriptFiles(buffer,
                                    javascriptFromTheme,
                                    themeName, "Theme Custom Code");
                            }
                            else {
                                // In designing mode this list starts with the developer scripts,
                                // then the regular ones.
                                String javascriptList =
                                    BravelixConfigProperties.getJavaScriptFilesList();

    
                                // process bravelix javascript libraries
                                BravelixThemeSettings.readJavascriptFiles(
                                    buffer, javascriptList, themeName, "Bravelix Theme Press");

                                String javascriptFromPlugins =
                                    BravelixThemeSettings.javascriptFilesForZenPlugins();

                                // Plugin scripts are appended after the Bravelix libraries, so the
                                // concatenated order is preserved.
                                BravelixThemeSettings.readJavascriptFiles(
                                    buffer, javascriptFromPlugins, themeName, "Third-Party Theme Press Plugin");
                            }

                            return buffer.toString();
                        }
                    });
        }
        return cache;
    }

    static public synchronized String getJavaScript(String cacheKey) throws ExecutionException {
        // A miss runs the loader inside this call while the class lock is held.
        return getCache().get(cacheKey);
    }

    static protected synchronized void reset(String cacheKey) {
        getCache().invalidate(cacheKey);
    }

    static public synchronized void reset() {
        // Clears every bundle, so each key is rebuilt on its next request.
        getCache().invalidateAll();
    }
}
