/*
 * Builds and keeps the combined CSS for each cache key in a Guava cache, which creates the CSS on
 * first request and drops an entry four hours after its last access. BravelixThemeSettings decodes
 * the key into a theme name and a media type, and these pick the file lists. The CSS text comes
 * from reading those files through a Velocity context built from the theme's properties. The
 * synchronized methods take the class lock, so lookups, loads and resets run one at a time.
 */
package com.bravelix.theme.settings;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.velocity.context.Context;

public class ThemeCssCache {
    static protected Cache<String, String> cache;

    static protected Cache<String, String> getCache() {
        // Created on first use; callers reach it through the synchronized methods below.
        if (cache == null) {
            cache =
                CacheBuilder.newBuilder()
                    .expireAfterAccess(4, TimeUnit.HOURS)
                    .build(new CacheLoader<String, String>() {
                        @Override
                        public String load(String cacheKey) {
                            String themeName =
                                BravelixThemeSettings
                                    .getThemeNameFromCacheKey(cacheKey);
                            String mediaType =
                                BravelixThemeSettings
                                    .getMediaTypeFromCacheKey(cacheKey);
                            ThemeProperties themeProperties =
                                ThemeProperties.getThemeProperties(themeName);

                            // Any media type other than "print", in any case, uses the all-media
                            // lists: "PRINT" selects print, while "screen" or null selects all.
                            boolean printMedia = "print"
                                .equalsIgnoreCase(mediaType);

                            String cssList =
                                printMedia ? BravelixConfigProperties
                                    .getCssPrintFilesList() : BravelixConfigProperties
                                    .getCssAllFilesList();

                            String cssFilesForZenPlugins =
                                BravelixThemeSettings
                                    .cssFilesForZenPlugins(mediaType);

                            String cssFilesFromTheme =
                                printMedia ? themeProperties
                                    .getCssFilesForPrintMedia() : themeProperties
                                    .getCssFilesForAllMedia();

                            // The initial capacity only reserves space; larger CSS still grows the
                            // buffer.
                            StringBuilder buffer = new StringBuilder(500000);
                            Context velocityContext =
                                BravelixThemeSettings
                                    .getCSSVelocityContext(themeProperties);
                            // The order is Bravelix, then plugins, then the theme's own files. Later
                            // CSS rules of equal specificity win, so the theme's code can override
                            // the earlier sections.
                            BravelixThemeSettings.readCssFiles(buffer, cssList,
                                themeName, velocityContext,
                                "Bravelix Theme Press");
                            BravelixThemeSettings.readCssFiles(buffer,
                                cssFilesForZenPlugins, themeName,
                                velocityContext, "Third-Party Theme Press Plugin");
                            BravelixThemeSettings.readCssFiles(buffer,
                                cssFilesFromTheme, themeName, 
                                velocityContext, "Theme Custom Code");

                            return buffer.toString();
                        }
                    });
        }
        return cache;
    }

    static public synchronized String getCSS(String cacheKey) throws ExecutionException {
        // On a miss the loader runs inside this call while the lock is held, so one slow build
        // delays every other CSS request.
        return getCache().get(cacheKey);
    }

    static protected synchronized void reset(String cacheKey) {
        // The next getCSS for this key rebuilds it from the files.
        getCache().invalidate(cacheKey);
    }

    static public synchronized void reset() {
        getCache().invalidateAll();
    }
}
