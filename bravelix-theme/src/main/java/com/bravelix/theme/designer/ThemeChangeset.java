/*
 * Carries the theme values before and after a change as two JSON strings, and converts the pair to
 * and from a JSONObject keyed oldValues and newValues, so toJSON output can be fed back to the
 * JSONObject constructor.
 */
package com.bravelix.theme.designer;

import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.json.parser.JSONObject;

/********************
 * ThemeChangeset
 *******************/
public class ThemeChangeset
	{
	protected static final String NEW_VALUES_KEY = "newValues";
	protected static final String OLD_VALUES_KEY = "oldValues";
	protected String oldValues;
	protected String newValues;
	
	
	/****************
	 * ThemeChangeset
	 * @param oldValuesJSON
	 * @param newValuesJSON
	 ****************/
	public ThemeChangeset(String oldValuesJSON, String newValuesJSON)
		{
		this.oldValues = oldValuesJSON;
		this.newValues = newValuesJSON;
		}
	
	/****************
	 * ThemeChangeset
	 * @param json
	 ****************/
	public ThemeChangeset(JSONObject json)
		{
		try 
			{
			// Reads oldValues first; a JSONException is only printed, not rethrown, so a failure
			// there skips reading newValues and leaves both fields null.
			this.oldValues = json.getString(OLD_VALUES_KEY);
			this.newValues = json.getString(NEW_VALUES_KEY);
			}
		catch (JSONException ex) 
			{
			ex.printStackTrace();
			}
		
		}
	
	/***********
	 * getNewValues
	 * @return
	 ***********/
	public String getNewValues()
		{
		return this.newValues;
		}
	
	
	/***********
	 * getOldValues
	 * @return
	 ***********/
	public String getOldValues()
		{
		return this.oldValues;
		}
	
	
	/******
	 * toJSON
	 * @return
	 ******/
	public JSONObject toJSON()
		{
		JSONObject json = new JSONObject();
		try
			{
			json.put(NEW_VALUES_KEY, getNewValues());
			json.put(OLD_VALUES_KEY, getOldValues());
			}
		catch (JSONException ex)
			{
			ex.printStackTrace();
			}
		return json;
		}
	}
