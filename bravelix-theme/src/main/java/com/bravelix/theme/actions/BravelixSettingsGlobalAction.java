/*
 * Site-admin form for global theme settings. execute copies the current values from
 * BravelixThemeSettings and ThemePress into string fields and returns INPUT to show the form. Each
 * boolean becomes "checked" or null for a checkbox. save writes the submitted fields back.
 * getInvalidHideToolbarGroups and getSiteMasterSpaceName let the view report group names that
 * don't exist and show the master space's name. validate adds an error for anyone who isn't a
 * Confluence administrator.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.util.ThemePress;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class BravelixSettingsGlobalAction extends ConfluenceActionSupport
{
	protected String siteMasterSpaceKey;
	protected String spaceDefaultIconTarget;	
	protected String hideToolbarGroups;
	/**
	 * The checkbox fields start as empty strings. execute replaces them with "checked" or null,
	 * and save hands on whatever was submitted.
	 */
	protected String draftsDisabled = "";
	protected String quickSearchSpaceOnly = "";
	protected String performanceProfiling = "";
	protected String performanceOptimization = "";
	
	@Override
	public String execute() throws Exception 
	{
		setSiteMasterSpaceKey(BravelixThemeSettings.getSiteMasterSpaceKey());
		setSpaceDefaultIconTarget(BravelixThemeSettings.getSpaceDefaultLogoTarget());
		setHideToolbarGroups(BravelixThemeSettings.hideToolbarGroupNames());
		// For example, disabled drafts give "checked" and enabled drafts give null.
		setDraftsDisabled(BravelixThemeSettings.isDraftsDisabled() ? "checked" : null);
		setQuickSearchSpaceOnly(BravelixThemeSettings.isQuickSearchSpaceOnly() ? "checked" : null);
		setPerformanceProfiling(ThemePress.isProfilingOn() ? "checked" : null);
		
		setPerformanceOptimization(
			BravelixThemeSettings.isPerformanceOptimized() ? "checked" : null);
		
		// INPUT rather than SUCCESS: this command only fills the form, and nothing is written
		// until save runs.
		return INPUT;
	}
	
	/**
	 * Read fresh on each call from the development-mode settings; save never writes it.
	 */
	public boolean getCachesEnabled() { return ExternalDevelopmentModeSettings.cachesEnabled(); }
	
	public String getDraftsDisabled() { return draftsDisabled; }
	
	public String getPerformanceOptimization() { return performanceOptimization; }

	public String getPerformanceProfiling() { return performanceProfiling; }

	public String getQuickSearchSpaceOnly() { return quickSearchSpaceOnly; }

	public String getSiteMasterSpaceKey() { return siteMasterSpaceKey; }
	
	/**
	 * Null when no site master space key is set, or no space has that key.
	 */
	public String getSiteMasterSpaceName()
	{ return BravelixString.isSet(getSiteMasterSpaceKey()) && Confluence.getSpace(getSiteMasterSpaceKey()) != null ?
			Confluence.getSpace(getSiteMasterSpaceKey()).getName() : null ; }
	
	public String getSpaceDefaultIconTarget() { return spaceDefaultIconTarget; }

	public List<Space> getSpaces() { return Confluence.getViewableSpaces(); }
	
	public String getHideToolbarGroups() { return hideToolbarGroups; }
	
	// just test whether group name exists
	public List<String> getInvalidHideToolbarGroups()
	{
		List<String> errors = new ArrayList<String>(); 
		// Each name from splitting on commas or spaces is looked up with Confluence.getGroup.
		// Names with no matching group are collected, so a list in which every name is valid gives
		// an empty result.
		for (String groupName : 
			BravelixString.splitCommaOrSpaceSeparated(getHideToolbarGroups()))
		{
			if (Confluence.getGroup(groupName) == null) { errors.add(groupName); }
		}
		
		return errors;
	}	
	
	public String save() throws Exception 
	{ 
		// Checkbox strings are passed through as submitted. Only profiling is turned into a
		// boolean here, and it goes to ThemePress rather than BravelixThemeSettings.
		BravelixThemeSettings.setSiteMasterSpaceKey(getSiteMasterSpaceKey());
		BravelixThemeSettings.setSpaceDefaultLogoTarget(getSpaceDefaultIconTarget());				
		BravelixThemeSettings.setHideToolbarGroupNames(getHideToolbarGroups()); 
		BravelixThemeSettings.setDraftsDisabled(getDraftsDisabled());		
		BravelixThemeSettings.setQuickSearchSpaceOnly(getQuickSearchSpaceOnly());

		ThemePress.setPerformanceProfiling(BravelixBoolean.booleanValue(getPerformanceProfiling()));
		
		BravelixThemeSettings.setPerformanceOptimized(getPerformanceOptimization());
				
		return SUCCESS; 
	}
	
	public void setDraftsDisabled(String aDraftsDisabled) 
	{ draftsDisabled = aDraftsDisabled; }

	public void setHideToolbarGroups(String aHideToolbarGroups)
	{ hideToolbarGroups = aHideToolbarGroups; }
	
	public void setPerformanceOptimization(String performanceOptimization)
	{
		this.performanceOptimization = performanceOptimization;
	}

	public void setPerformanceProfiling(String performanceProfiling)
	{
		this.performanceProfiling = performanceProfiling;
	}
	
	public void setQuickSearchSpaceOnly(String quickSearchSpaceOnly) 
	{ this.quickSearchSpaceOnly = quickSearchSpaceOnly; }

	public void setSiteMasterSpaceKey(String aSiteMasterSpaceKey)
	{ siteMasterSpaceKey = aSiteMasterSpaceKey; }
	
	public void setSpaceDefaultIconTarget(String aSpaceDefaultIconTarget)
	{ spaceDefaultIconTarget = aSpaceDefaultIconTarget; }
	
	@Override 
	public void validate()
	{
		super.validate();
		// Same site-administrator check as BrandPluginsAction; space administrators are not
		// enough.
		if (!Confluence.isConfluenceAdministrator())
		{ addActionError(getText("config.insufficient.permissions")); }
	}	
}
