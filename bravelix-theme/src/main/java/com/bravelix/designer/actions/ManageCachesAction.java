/*
 * Confluence action whose disable and enable methods switch caching off and on through the static
 * ExternalDevelopmentModeSettings and return SUCCESS, while getCachesEnabled reads the current
 * state back from the same settings.
 */
package com.bravelix.designer.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;

public class ManageCachesAction extends ConfluenceActionSupport
	{
	public String disable() throws Exception
		{
		ExternalDevelopmentModeSettings.disableCaches();
		return SUCCESS; 
		}

	public String enable() throws Exception
		{
		ExternalDevelopmentModeSettings.enableCaches();
		return SUCCESS; 
		}

	public boolean getCachesEnabled()
		{
		return ExternalDevelopmentModeSettings.cachesEnabled();
		}      
	}
