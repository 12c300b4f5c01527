/*
 * Drops the whole theme settings cache whenever a page is created, updated, moved or trashed, or a
 * space is created or removed, so settings are rebuilt from current content.
 */
package com.bravelix.theme.admin;

import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.space.SpaceCreateEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.event.Event;
import com.atlassian.event.EventListener;
import com.bravelix.theme.settings.ThemeSettingsCache;

public class PerformanceOptimizationListener implements EventListener {

	protected static Class[] HANDLED_EVENTS = {
		PageCreateEvent.class,
		PageUpdateEvent.class,
		PageMoveEvent.class,
		PageTrashedEvent.class,
		SpaceRemoveEvent.class,
		SpaceCreateEvent.class
	};

	@SuppressWarnings( "rawtypes" )
	public Class[] getHandledEventClasses() {
		return HANDLED_EVENTS;
	}

	/**
	 * The event is never inspected: every handled type triggers the same full reset, not an
	 * eviction for just the affected page or space.
	 */
	public void handleEvent( Event aEvent ) {
		ThemeSettingsCache.resetSettingsCache();
	}

}
