/*
 * Keeps one process-wide, lazily built cache of string blobs keyed by bundle name, with
 * synchronized static methods to read an entry and to drop one or all entries.
 */
package com.bravelix.theme.settings;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import java.util.concurrent.ExecutionException;

public class ThemeBundleCachex
{
    /**
     * Shared by all callers; stays null until the first getCache call builds it.
     */
    protected static Cache<String, String> cache;

    protected static Cache<String, String> getCache()
    {
        if (cache == null)
        {
            cache = CacheBuilder.newBuilder().build(
                new CacheLoader<String, String>()
                {
                    @Override
                    public String load(String bundleName)
                    {
                        // The loader ignores the name, so any unseen bundle is stored with this
                        // same empty result.
                        return "";
                    }
                });
        }
        return cache;
    }

    public static synchronized String getCachedBlob(String bundleName)
        throws ExecutionException
    {
        return getCache().get(bundleName);
    }

    public static synchronized void reset(String bundleName)
    {
        // Only the named entry is dropped; the next read loads it again through the loader.
        getCache().invalidate(bundleName);
    }

    public static synchronized void reset()
    {
        // Empties the cache but keeps the same instance.
        getCache().invalidateAll();
    }

}
