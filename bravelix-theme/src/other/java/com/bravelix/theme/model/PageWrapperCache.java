/*
 * Caches PageWrapper objects by page id string in a lazily built Guava cache capped at 10000
 * entries; its loader builds a new PageWrapper from the id on a miss. reset(id) drops one entry
 * and reset() drops all, so later lookups rebuild them.
 */
package com.bravelix.theme.model;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import java.util.concurrent.ExecutionException;

public class PageWrapperCache {
	protected static Cache<String, PageWrapper> cache;

	/**
	 * Not synchronized itself; the three public methods that call it are, which keeps the cache
	 * from being built twice.
	 */
	protected static Cache<String, PageWrapper> getCache() {

		if (cache == null) {
			cache = CacheBuilder.newBuilder().maximumSize(10000)
					.build(new CacheLoader<String, PageWrapper>() {
						@Override
						public PageWrapper load(String pageIdAsString) {
							return new PageWrapper(pageIdAsString);
						}
					});
		}
		return cache;
	}

	public static synchronized PageWrapper getPageWrapper(String pageIdAsString)
			throws ExecutionException {
		return getCache().get(pageIdAsString);
	}

	public static synchronized void reset(String pageIdAsString) {
		getCache().invalidate(pageIdAsString);
	}

	public static synchronized void reset() {
		getCache().invalidateAll();
	}
}
