/*
 * Keeps one undo/redo history per theme name in a static map, and saves each history as a JSON
 * file in the theme config location. A change is appended after the current position and drops any
 * redo tail. Undo applies the current changeset's old values and steps back; redo applies the next
 * changeset's new values and steps forward. The list is loaded from the file on first access and
 * rewritten after every change, undo and redo. A marker object in the file records which changeset
 * is current.
 */
package com.bravelix.theme.designer;

import com.atlassian.confluence.json.parser.JSONArray;
import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.json.parser.JSONObject;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.settings.ThemePlugin;
import com.bravelix.theme.util.ThemePress;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ThemeUndoStack 
	{
	/**
	 * Markers are written into the saved array as objects of their own: CURRENT follows the
	 * current changeset and END closes the array.
	 */
	protected static final String CURRENT_MARKER = ">>>> CURRENT <<<<";
	protected static final String END_MARKER = ">>>> END <<<<";
	protected File cacheFile;
	protected static Map themes;
	protected String themeName;
	protected BravelixList changesets;
	protected ThemeChangeset current;
	
	
	/****************
	 * getThemes
	 * @return
	 ****************/
	protected static synchronized Map<String, ThemeUndoStack> getThemes()
		{
		if (themes == null)
			themes = new HashMap<String, ThemeUndoStack>();
		return themes;
		}

	
	/*******************
	 * getUndoStack
	 * @param themeName
	 * @return
	 *******************/
	public static synchronized ThemeUndoStack getUndoStack(String themeName)
		{
		ThemeUndoStack undoStack = getThemes().get(themeName);
		if (undoStack == null)
			{
			undoStack = new ThemeUndoStack(themeName);
			getThemes().put(themeName, undoStack);
			}
		return undoStack;
		}

	
	/***************
	 * ThemeUndoStack
	 * @param themeName
	 ***************/
	protected ThemeUndoStack(String themeName)
		{
		this.themeName = themeName;
		}
	
	
	/***************
	 * getJSONObject
	 * @param key
	 * @param value
	 * @return
	 ***************/
	public JSONObject getJSONObject(String key, String value) throws JSONException
		{
		JSONObject json = new JSONObject();
		json.put(key, value);
		return json;
		}
	
	
	/***********
	 * addChange
	 * @param property
	 * @param oldValue
	 * @param newValue
	 * @return
	 ***********/
	public ThemeChangeset addChange(String property, String oldValue, String newValue) throws JSONException
		{	
		return addChange(
			getJSONObject(property, BravelixString.trimToString(oldValue)).toString(), 
			getJSONObject(property, BravelixString.trimToString(newValue)).toString()
			);
		}
	

	/***********
	 * addChange
	 * @param oldValuesJSON
	 * @param newValuesJSON
	 * @return
	 ***********/
	public ThemeChangeset addChange(String oldValuesJSON, String newValuesJSON)
		{	
		// With current null (nothing applied, or everything undone), objectsAfter returns the
		// whole list, so the new change replaces the entire history.
		if (getChangesets() != null)
			getChangesets().removeAll(getChangesets().objectsAfter(getCurrent()));
		ThemeChangeset changeset = new ThemeChangeset(oldValuesJSON, newValuesJSON);
		getChangesets().add(changeset);
		setCurrent((ThemeChangeset) getChangesets().last());
		saveChangeSet();
		return changeset;
		}


	protected void saveChangeSet()
		{
		try
			{
			StringBuilder builder = new StringBuilder();
			builder.append("[");
			for (Object nextObject : getChangesets())
				{
				ThemeChangeset changeset = (ThemeChangeset) nextObject; 
				builder.append(changeset.toJSON().toString());
				// Every entry is followed by a comma, so the END marker goes last to keep the
				// array valid. A saved stack looks like [{change1},{CURRENT},{change2},{END}].
				builder.append(",");
				builder.append(BravelixString.lineSeparator());
				// No marker is written while current is null, which is how the loader learns that
				// nothing is applied.
				if (changeset.equals(getCurrent()))
					{
					JSONObject marker = new JSONObject();
					marker.put(CURRENT_MARKER, CURRENT_MARKER);
					builder.append(marker.toString());
					builder.append(",");
					builder.append(BravelixString.lineSeparator());
					}
				}
			JSONObject marker = new JSONObject();
			marker.put(END_MARKER, END_MARKER);
			builder.append(marker.toString());
			builder.append("]");
			BravelixFile.write(builder.toString(), getCacheFile());
			}
		catch (JSONException ex)
			{
			// Failures are only printed, so the in-memory stack keeps the change even when the
			// file is not updated.
			ex.printStackTrace();
			}
		catch (IOException e)
			{
			e.printStackTrace();
			}
		}
	
	/*************
	 * getThemeName
	 * @return
	 *************/
	public String getThemeName()
	{
		return this.themeName;
	}
	
	/*****************
	 * getChangesets
	 * @return
	 *****************/
	protected BravelixList getChangesets()
		{
		if (changesets == null)
			{
			changesets = new BravelixList();			
			try
				{
				// A missing cache file makes readFile throw; that is caught below and leaves the
				// list empty.
				String cacheContents = BravelixFile.readFile(getCacheFile());
				JSONArray jsonArray = new JSONArray(BravelixString.isSet(cacheContents) ? cacheContents : "[]");
				for (int i = 0; i < jsonArray.length(); i++)
					{
					JSONObject json = jsonArray.getJSONObject(i);
					if (json.has(CURRENT_MARKER))
						{
						// The list is already assigned, so this call returns it as built so far,
						// and current becomes the changeset read just before the marker.
						setCurrent((ThemeChangeset) getChangesets().last());
						}
					else if (!json.has(END_MARKER))
						{
						changesets.add(new ThemeChangeset(json));
						}
					}
				}
			catch (JSONException e)
				{
				e.printStackTrace();
				}
			catch (IOException e)
				{
				e.printStackTrace();
				}
			}
		return changesets;
		}
	
	
	/***********
	 * getCurrent
	 * @return
	 ***********/
	protected ThemeChangeset getCurrent()
	{
		return this.current;
	}
	
	
	/***********
	 * getCacheFile
	 * @return
	 ***********/
	protected File getCacheFile()
		{
		if (cacheFile == null)
			{
			// For theme "ocean" the file is "ocean-undostack.json" in the config location.
			cacheFile = new File(ThemePress.getConfigLocation(), getThemeName() + "-undostack.json");
			}
		return cacheFile;
		}


	/*******
	 * hasRedo
	 * @return
	 *******/
	public boolean hasRedo() { return nextRedo() != null; }
	
	
	/*******
	 * hasUndo
	 * @return
	 *******/
	public boolean hasUndo() { return getCurrent() != null; }
	
	
	/********
	 * nextRedo
	 * @return
	 ********/
	public ThemeChangeset nextRedo() 
	{ 
		return (ThemeChangeset) 
			(getCurrent() == null
				? getChangesets().first()
				: getChangesets().after(getCurrent())
				);
	}
	
	
	/********
	 * nextUndo
	 * @return
	 ********/
	public ThemeChangeset nextUndo()
		{
		return hasUndo() ? getCurrent() : null;
		}
	
	
	/***********
	 * setCurrent
	 * @param current
	 ***********/
	protected void setCurrent(ThemeChangeset current)
		{
		this.current = current;
		}
	
	
	/*******
	 * redo
	 ********/
	public void redo() throws IOException, JSONException
		{
		if (!hasRedo()) { return; }
		ThemeChangeset next = nextRedo();
		// Current moves only after apply succeeds, and the file is saved only after that.
		ThemePlugin.apply(getThemeName(), next.getNewValues());
		setCurrent(next);
		saveChangeSet();
		}


	public void reset()
		{
		BravelixFile.removeFile(getCacheFile());
		// Clearing the list makes the next access reload from the deleted file, which gives an
		// empty stack.
		changesets = null;
		setCurrent(null);
		}
	
	
	/*******
	 * undo
	 ********/
	public void undo() throws IOException, JSONException
		{
		if (!hasUndo()) { return; }
		ThemePlugin.apply(getThemeName(), getCurrent().getOldValues());
		// before gives null once the first changeset is undone. That turns hasUndo off and makes
		// nextRedo start again from the first changeset.
		setCurrent((ThemeChangeset) getChangesets().before(getCurrent()));
		saveChangeSet();
		}
	}
