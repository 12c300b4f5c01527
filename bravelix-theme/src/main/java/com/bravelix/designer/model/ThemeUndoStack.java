/*
 * Keeps a per-theme undo/redo history of theme property changes, each entry holding JSON snapshots
 * of the old and new values. A static, lazily built map hands out one stack per theme name. Within
 * a stack, current is the changeset applied most recently, and null means the start of history.
 * undo applies current's old values and steps back, redo applies the following changeset's new
 * values and steps forward, and adding a change first drops any redo tail.
 */
package com.bravelix.designer.model;

import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.json.parser.JSONObject;
import com.bravelix.core.util.BravelixList;
import com.bravelix.theme.settings.ThemePlugin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * There is one undo stack for each theme; a single map, keyed by theme name, contains all the undo stacks.
 * Each changeset can represent several property values changing together.
 */
public class ThemeUndoStack
	{
	///CLOVER:OFF
	
	protected static Map themes;

	protected String themeName;
	protected BravelixList changesets;
	protected ThemeChangeset current;

	protected static synchronized Map<String, ThemeUndoStack> getThemes()
		{
		if (themes == null) themes = new HashMap<String, ThemeUndoStack>();
		return themes;
		}

	/**
	 * The first request for a name creates and registers the stack, so later calls with that name
	 * return the same instance. Both the lookup and the insert run while holding the class lock.
	 */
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

	protected ThemeUndoStack(String themeName)
		{
		this.themeName = themeName;
		}

	public JSONObject getJSONObject(String key, String value)
		throws JSONException
		{
		JSONObject json = new JSONObject();
		json.put(key, value);
		return json;
		}

	/**
	 * Wraps each side as a one-entry JSON object; property "color" changing from "red" to "blue"
	 * records {"color":"red"} and {"color":"blue"}.
	 */
	public void addChange(String property, String oldValue, String newValue)
		throws JSONException
		{
		addChange(
			getJSONObject(property, oldValue).toString(),
			getJSONObject(property, newValue).toString());
		}

	public void addChange(String oldValuesJSON, String newValuesJSON)
		{
		if (getChangesets() != null)
			{
			// remove all changes after the current change; can't redo after adding a change
			getChangesets().removeAll(getChangesets().objectsAfter(getCurrent()));
			}
		getChangesets().add(new ThemeChangeset(oldValuesJSON, newValuesJSON));
		// The new changeset becomes current, so undo reverses it next and hasRedo stays false
		// until an undo.
		setCurrent((ThemeChangeset) getChangesets().last());
		}

	public String getThemeName()
		{
		return themeName;
		}

	protected BravelixList getChangesets()
		{
		if (changesets == null) changesets = new BravelixList();
		return changesets;
		}

	protected ThemeChangeset getCurrent()
		{
		return current;
		}

	public boolean hasRedo()
		{
		return (nextRedo() != null);
		}

	public boolean hasUndo()
		{
		return (getCurrent() != null);
		}

	public ThemeChangeset nextRedo()
		{
		// With no current changeset the history is at its start, so the first changeset is the
		// redo candidate. Otherwise the candidate is the changeset that follows current.
		return (getCurrent() == null ? (ThemeChangeset) getChangesets().first() : (ThemeChangeset) getChangesets().after(getCurrent()));
		}

	public ThemeChangeset nextUndo()
		{
		return hasUndo() ? getCurrent() : null;
		}

	protected void setCurrent(ThemeChangeset current)
		{
		this.current = current;
		}

	public void redo()
		throws IOException, JSONException
		{
		if (!hasRedo()) return;
		ThemeChangeset next = nextRedo();
		ThemePlugin.apply(getThemeName(), next.getNewValues());
		setCurrent(next);
		}

	public void undo()
		throws IOException, JSONException
		{
		if (!hasUndo()) return;
		ThemePlugin.apply(getThemeName(), getCurrent().getOldValues());
		setCurrent((ThemeChangeset) getChangesets().before(getCurrent()));
		}
	}
