/*
 * Admin action that lists a space's Bandana contents and deletes one entry by key. getValueMap
 * loads the contents once per action instance and keeps them, and sortKeys and isMap let a view
 * walk nested maps in key order. validate adds an error unless the user is a site or space
 * administrator.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.bravelix.core.confluence.BravelixBandanaManager;
import com.bravelix.core.confluence.Confluence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class AuditBandanaAction extends AbstractSpaceAction
{
	protected String entry;
	protected Map valueMap;
	
	public String delete() throws Exception 
	{ 		
		BravelixBandanaManager.deleteEntry(getSpace(), getEntry());
		
		return "success"; 
	}

	public String getEntry() { return entry; }
	
	public Map getValueMap()
	{
		if (valueMap==null)
		{
			valueMap = BravelixBandanaManager.getBandanaContents(getSpace());
		}
		
		return valueMap;
	}
	
	public boolean isMap(Object anObject) { return anObject instanceof Map; } 

	public void setEntry(String aEntry) { entry = aEntry; } 
	
	public List sortKeys(Map aMap) 
	{ 
		// A null map gives an empty list, so a view can iterate without checking.
		if (aMap == null) { return new ArrayList(); }
		
		// Collections.sort needs keys that compare with each other; keys of mixed types throw
		// ClassCastException.
		List keys = new ArrayList(aMap.keySet()); Collections.sort(keys);
		return keys;
	}
		
	@Override 
	public void validate()
	{
		super.validate();
		if (
			!Confluence.isConfluenceAdministrator()&&
			!Confluence.canAdministerSpace(getSpace())
			)
		{ addActionError(getText("config.insufficient.permissions")); }
	}	
}
