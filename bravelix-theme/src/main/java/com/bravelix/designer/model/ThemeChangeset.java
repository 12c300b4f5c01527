package com.bravelix.designer.model;

/**
 * A changeset is a list of property names and the old and new values for each property.
 */
public class ThemeChangeset
	{
	///CLOVER:OFF
	
	protected String oldValues; // values in old theme, as JSON object {property1:oldValue1,...}
	protected String newValues; // values in new theme, as JSON object {property1:newValue1,...}
		
	/**
	 * Both arguments are JSON object strings; undo applies the old values and redo applies the new
	 * values.
	 */
	public ThemeChangeset(String oldValuesJSON, String newValuesJSON)
		{
		oldValues = oldValuesJSON;
		newValues = newValuesJSON;
		}
	
	public String getNewValues()
		{
		return newValues;
		}
	
	public String getOldValues()
		{
		return oldValues;
		}
	}
