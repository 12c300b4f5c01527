/*
 * Site-admin action that manages brand theme plugins: it lists brands, copies one to a new name,
 * upgrades, removes, sets the default, installs the built-in set and uploads zip files from a
 * multipart request. Each command that changes plugins calls BravelixThemeSettings.resetCaches
 * only once the change has succeeded. setDefault and upload also call ThemePlugin.resetThemes just
 * before that reset. In copy and upgrade, and for each install in upload, exceptions from
 * ThemePlugin become action errors with an ERROR result. validate accepts only Confluence
 * administrators.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.settings.ThemePlugin;
import com.bravelix.theme.settings.ThemeProperties;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

@SuppressWarnings("deprecation")
public class BrandPluginsAction 
	extends ConfluenceActionSupport
	implements ServletRequestAware
{
	protected HttpServletRequest servletRequest;
	protected String brandName;
	protected String newBrandName;
	protected boolean force;
	
	public String copy() throws Exception 
	{ 
		try 
    	{
	    	ThemePlugin.copy(getBrandName(), getNewBrandName(), isForce());
	    }
	    catch (Exception ex) 
		{ 
	    	addActionError(ex.getMessage());
			return ERROR; // don't allow the action to fail
	    }
		
		// Only reached when the copy succeeded; a failed copy returns before the caches are
		// touched.
		BravelixThemeSettings.resetCaches();
		return SUCCESS; 
	}

    public String getBrandName() { return brandName; }
	
	public List<String> getBrands() { return ThemeProperties.getAvailableThemes(); }
	
	/**
	 * The cast throws ClassCastException unless the request arrived wrapped as multipart, which
	 * upload depends on.
	 */
	public MultiPartRequestWrapper getMultiPartRequest() 
	{ return (MultiPartRequestWrapper)getServletRequest(); }
	
	public String getNewBrandName() { return newBrandName; }
	
	public HttpServletRequest getServletRequest() { return servletRequest; }
	
	public String installBuiltinBrands() throws Exception 
	{ 
		// Not wrapped in a try, so an exception here leaves the action without reaching
		// resetCaches or SUCCESS.
		ThemePlugin.installBuiltInPlugins(false);
		BravelixThemeSettings.resetCaches();
		
		return SUCCESS; 
	}

	public boolean isDefaultBrand(String brandName) 
	{
		return ThemeProperties.isConfiguredDefaultTheme(brandName);
	}

	public boolean isForce() { return force; }

	/**
	 * A brand is legacy when its name is set, is not "template" and appears in
	 * ThemePlugin.BUILT_IN_THEMES; "template" gives false even if it is listed.
	 */
	public boolean isLegacyBrand(String brandName) 
	{
		return BravelixString.isSet(brandName) && 
			   !brandName.equals("template") && 
			   ThemePlugin.BUILT_IN_THEMES.contains(brandName);
	}
	
	public String remove() throws Exception 
	{ 
		// Removal is refused while any space uses the brand; the error names the brand and the
		// plugin is left in place.
		List<Space> spaces = ThemePlugin.spacesUsingTheme(getBrandName());
		if (!spaces.isEmpty())
		{ 
			addActionError(
				getBrandName() + " can't be deleted because one or more spaces are using it.");
			return ERROR; 
		}
		
		ThemePlugin.removePlugin(getBrandName());
		BravelixThemeSettings.resetCaches();
		return SUCCESS; 
	}
	
	public void setBrandName(String brandName) { this.brandName = brandName; }
	
	/**
	 * The default name is stored first, then themes are reloaded, and the settings caches are
	 * cleared last, after the reload.
	 */
	public String setDefault() throws Exception 
	{ 
		ThemeProperties.setDefaultThemeName(getBrandName());
		ThemePlugin.resetThemes();
		BravelixThemeSettings.resetCaches();
		
		return SUCCESS; 
	}
	
	public void setForce(boolean forceValue) { force = forceValue; }
	
	public void setNewBrandName(String aNewBrandName) { newBrandName = aNewBrandName; }
	
	public void setServletRequest(HttpServletRequest aServletRequest) 
	{ servletRequest = aServletRequest; }

	public List<Space> spacesUsingBrand(String brandName)
	{ return ThemePlugin.spacesUsingTheme(brandName); }
	
	public String upgrade() throws Exception 
	{ 
		try 
    	{
	    	ThemePlugin.updateTheme(getBrandName());
	    }
	    catch (Exception ex) 
		{ 
	    	addActionError(ex.getMessage());
			return ERROR; // don't allow the action to fail
	    }
		
		BravelixThemeSettings.resetCaches();
		return SUCCESS; 
	}

	@SuppressWarnings("rawtypes")
	public String upload()
    {
        // Walks every file field of the multipart request; one field can carry several files,
        // matched by index to the names from getFileNames.
        for (Iterator iterator = Collections.list(getMultiPartRequest().getFileParameterNames()).iterator(); iterator.hasNext();)
        {
            String parameterName = (String) iterator.next();
            File[] files = getMultiPartRequest().getFiles(parameterName);
            for (int i = 0; i < files.length; i++)
            {
            	// A null slot is skipped, and the loop moves on to the next index.
            	if (files[i] == null)
				{
            		continue;
				}
                File pluginFile = files[i];
                // The submitted file name, not the path of the received file, is what the .zip
                // check and the installer are given.
                String filename = getMultiPartRequest().getFileNames(parameterName)[i];
                BravelixLog.log("Uploading: " + pluginFile.getAbsolutePath());
                // The check is case-sensitive, so "brand.ZIP" is flagged. A file that fails it
                // ends the request like a failed upload below, and is not installed.
                if (!filename.endsWith(".zip")) 
				{ addActionError("Brand plug-ins must be .zip files.", filename); return ERROR; }
                // The first failed install returns ERROR at once: files installed earlier in the
                // same request stay installed, and themes and caches are not reset.
                try
				{ 
                	ThemePlugin.uploadThemePlugin(
                		pluginFile, filename); }
                catch (Exception ex) 
			    { 
			    	addActionError(ex.getMessage());
					return ERROR; // don't allow the action to fail
			    }
            }

        }
        // Reached only when every file passed, so the reset runs once after the whole batch.
        ThemePlugin.resetThemes();
        BravelixThemeSettings.resetCaches();

        return SUCCESS;
    }

	@Override 
	public void validate()
	{
		super.validate();
		// Unlike AuditBandanaAction, a space administrator alone is not enough here.
		if (!Confluence.isConfluenceAdministrator())
		{ addActionError(getText("config.insufficient.permissions")); }
	}
}
