/*
 * Switches the external development mode caches off or on and reports their state; each action
 * only forwards to ExternalDevelopmentModeSettings and returns SUCCESS.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;

public class ManageCachesAction extends ConfluenceActionSupport {

	public String disable() throws Exception {
		ExternalDevelopmentModeSettings.disableCaches();
		return SUCCESS;
	}

	public String enable() throws Exception {
		ExternalDevelopmentModeSettings.enableCaches();
		return SUCCESS;
	}

	public boolean getCachesEnabled() {
		return ExternalDevelopmentModeSettings.cachesEnabled();
	}

}
