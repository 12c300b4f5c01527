package com.bravelix.architect.model;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.theme.util.ThemePress;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Not only does this manage the cache, it also defines the key. Any properties
 * that alter a PageSection object must appear here.
 */
public class PageSectionCache { 
	
	protected static final String VERSION_KEY = "version";

	/**
	 * Outer map is keyed by HTTP session id, inner map by page key. Weak keys let an entry go once
	 * nothing else holds that key string.
	 */
	protected static Map<String, Map<String, PageSection>> pageSectionCache = 
		Collections.synchronizedMap(new WeakHashMap<String, Map<String, PageSection>>(1000));

	/**
	 * Empties the whole cache at most once per 60 seconds. The first call always clears, since
	 * lastCleared starts at 0.
	 */
	protected static void checkExpiration() {
		final long now = (new Date()).getTime();
		if(now - lastCleared > 60000) {
			lastCleared = now;
			resetCache();
		}
	}

	protected static long lastCleared = 0;

	protected static Map<String, Map<String, PageSection>> getPageSectionCache() { return pageSectionCache; }

	public static void resetCache() { pageSectionCache.clear(); }

	public static PageSection get(AbstractPage page) {
		checkExpiration();
		return getSectionMap().get(getKey(page));
	}

	/**
	 * Make sure we construct our key using both the page id and the last
	 * modification time. The latter will change every time the page is saved.
	 */
	public static String getKey(AbstractPage page) {
		ContentEntityObject ceo = ThemePress.getContentForCurrentUser(page);
		// Every page with no content visible to the user shares this one key.
		if(ceo == null) return "";
		// Id 42 last modified at millisecond 1000 gives "42-1000". A null date gives "42-".
		return ceo.getIdAsString() +
			"-" +
			(ceo.getLastModificationDate() == null ?
				"" :
				ceo.getLastModificationDate().getTime());
	}

	protected static Map<String, PageSection> getSectionMap() {
		Map<String, PageSection> sectionMap =
			getPageSectionCache().get(Confluence.getSession().getId());

		if(sectionMap == null) {
			if (ThemePress.isProfilingOn()) {
				BravelixLog.log("Cached PageSection map not found for " +
					Confluence.getSession().getId());
			}
			// Caps the cache near 768 sessions by dropping all of them before adding another.
			if (getPageSectionCache().size() > 768) {
				resetCache();
			}
			sectionMap = Collections.synchronizedMap(new HashMap<String, PageSection>());
			getPageSectionCache().put(Confluence.getSession().getId(),
				sectionMap);
		}
		return sectionMap;
	}

	public static void set(AbstractPage page, PageSection cachedSection) {
		getSectionMap().put(getKey(page), cachedSection);
	}

}
