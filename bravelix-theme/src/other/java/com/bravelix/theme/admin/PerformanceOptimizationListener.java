/*
 * Listens for page create, update, move and trash events and calls PageWrapperCache.reset with the
 * affected page's ID string, so only that page's cached entry is dropped.
 */
package com.bravelix.theme.admin;

import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.event.Event;
import com.atlassian.event.EventListener;
import com.bravelix.theme.model.PageWrapperCache;

/*******************************
 * PerformanceOptimizationListener
 *******************************/
public class PerformanceOptimizationListener implements EventListener
	{
	/**
	 * handleEvent casts every event to PageEvent, so any class added here must be a PageEvent
	 * subtype or the cast fails.
	 */
	@SuppressWarnings("rawtypes")
	protected static Class[] HANDLED_EVENTS = 
		{ 
		PageCreateEvent.class,
		PageUpdateEvent.class,
		PageMoveEvent.class,
		PageTrashedEvent.class
		};
	
	
	/** 
	 * getHandledEventClasses
	 * @return
	 **/
	@SuppressWarnings("rawtypes")
	public Class[] getHandledEventClasses()
		{
		return HANDLED_EVENTS;
		}
	
	
	/*************
	 * handleEvent
	 * @param anEvent
	 *************/
	public void handleEvent(Event anEvent)
		{
		PageEvent event = (PageEvent) anEvent;
		// Just drop the cache for this page
		PageWrapperCache.reset(event.getPage().getIdAsString());
		}
	}
