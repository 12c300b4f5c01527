/*
 * Space action whose commands switch the theme external-development mode and store its directory.
 * enable() stores "on" and disable() stores null in ExternalDevelopmentModeSettings;
 * setDirectory() saves whatever setExternalLocation last stored, which starts as an empty string.
 */
package com.bravelix.theme.admin;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;

public class ConfigureExternalDevelopmentModeAction extends AbstractSpaceAction
	{
	protected String externalLocation = "";
	
	
	public String disable() 
		{ 
		ExternalDevelopmentModeSettings.setUseThemeDevEnv(null);
		return SUCCESS; 
		}

	
	public String enable() 
		{ 
		ExternalDevelopmentModeSettings.setUseThemeDevEnv("on");
		return SUCCESS; 
		}


	public String getExternalLocation()
		{
		return this.externalLocation;
		}


	public String setDirectory()
		{
		ExternalDevelopmentModeSettings.setExternalLocation(getExternalLocation());
		return SUCCESS;
		}


	public void setExternalLocation(String aExternalLocation)
		{
		this.externalLocation = aExternalLocation;
		}	
	}
