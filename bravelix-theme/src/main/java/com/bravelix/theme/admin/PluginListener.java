/*
 * Resets the BravelixThemeSettings caches whenever a plugin is installed, uninstalled, enabled or
 * disabled, or a single module is enabled or disabled.
 */
package com.bravelix.theme.admin;

import com.atlassian.confluence.event.events.plugin.PluginDisableEvent;
import com.atlassian.confluence.event.events.plugin.PluginEnableEvent;
import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.confluence.event.events.plugin.PluginModuleDisableEvent;
import com.atlassian.confluence.event.events.plugin.PluginModuleEnableEvent;
import com.atlassian.confluence.event.events.plugin.PluginUninstallEvent;
import com.atlassian.event.Event;
import com.atlassian.event.EventListener;
import com.bravelix.theme.settings.BravelixThemeSettings;

public class PluginListener implements EventListener {

	protected static Class[] HANDLED_EVENTS = {
		PluginDisableEvent.class,
		PluginEnableEvent.class,
		PluginInstallEvent.class,
		PluginModuleDisableEvent.class,
		PluginModuleEnableEvent.class,
		PluginUninstallEvent.class
	};

	@SuppressWarnings( "rawtypes" )
	public Class[] getHandledEventClasses() {
		return HANDLED_EVENTS;
	}

	/**
	 * The event is not inspected, so a change to any plugin or module, not only this one, clears
	 * every cache.
	 */
	public void handleEvent( Event aEvent ) {
		BravelixThemeSettings.resetCaches();
	}

}
