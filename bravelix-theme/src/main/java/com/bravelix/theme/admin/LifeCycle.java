/*
 * Clears the theme state held by ThemePlugin each time the application lifecycle starts; shutdown
 * has nothing to release.
 */
package com.bravelix.theme.admin;

import com.atlassian.config.lifecycle.LifecycleContext;
import com.atlassian.config.lifecycle.LifecycleItem;
import com.bravelix.theme.settings.ThemePlugin;

public class LifeCycle implements LifecycleItem {

	@Override
	public void shutdown(LifecycleContext aLifecycleContext) throws Exception {
		// do nothing
	}

	@Override
	public void startup(LifecycleContext aLifecycleContext) throws Exception {
		ThemePlugin.resetThemes();
	}

}
