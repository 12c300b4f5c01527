/*
 * Keeps one ThemeProperties per theme name in a static Guava cache that is created on first use
 * and filled by the loader on a miss. Each public method and reset is synchronized on the class,
 * which also guards the lazy creation in getCache. The builder sets no size or expiry limit, so
 * entries stay until reset(name) or reset() invalidates them.
 */
package com.bravelix.theme.settings;

import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import java.util.concurrent.ExecutionException;

public class ThemePropertiesCache
{
	protected static Cache<String, ThemeProperties> cache;
	
	protected static Cache<String, ThemeProperties> getCache()
	{
		if (cache == null)
		{
			cache = CacheBuilder.newBuilder().build(new CacheLoader<String, ThemeProperties>()
				{
					@Override
					public ThemeProperties load(String themeName)
					{
						ThemeProperties themeProperties;
						// Both branches end with a new ThemeProperties for the requested name.
						if (ExternalDevelopmentMode.isDeveloperMode())
						{
							themeProperties = null;
						}
						else
						{
							themeProperties = new ThemeProperties(themeName);
						}
						return (themeProperties != null) ? themeProperties
							: new ThemeProperties(themeName);
					}
				});
		}
		return cache;
	}
	
	synchronized static public ThemeProperties getThemeProperties(String themeName)
		throws ExecutionException
	{
		return getCache().get(themeName);
	}
	
	synchronized static protected void reset(String themeName)
	{
		getCache().invalidate(themeName);
	}
	
	synchronized static public void reset()
	{
		getCache().invalidateAll();
	}
}
