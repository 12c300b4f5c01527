/*
 * Applies single-property changes to a theme and drives that theme's undo stack, and every action
 * writes a JSON status string to result. execute reads the old value before applying the change,
 * so the stack can record both values. undo and redo capture the values they will restore before
 * they move the stack, and status only reports. validate admits site administrators and
 * administrators of any space that uses the theme.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.json.parser.JSONObject;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.designer.model.ThemeChangeset;
import com.bravelix.designer.model.ThemeUndoStack;
import com.bravelix.theme.settings.ThemePlugin;

public class EditDesignAction extends ConfluenceActionSupport {
	protected String themeName;
	protected String property;
	protected String value;
	protected String result;

	public String execute() throws Exception {
		// This value is read before apply so that the undo entry records the value apply replaces.
		String oldValue = ThemePlugin.getCurrentPropertyValue(getThemeName(),
						getProperty());
		ThemePlugin.apply(getThemeName(), getProperty(), getValue());
		getUndoStack().addChange(getProperty(), oldValue, getValue());
		setUndoStackUpdates(true, null);
		return "success";
	}

	public String redo() throws Exception {
		// The changeset is read before redo moves the stack; if there is nothing to redo, the
		// changed value is the empty JSON object text.
		String changedValue = getUndoStack().hasRedo() ?
				getUndoStack().nextRedo().getNewValues() : "{}";
		getUndoStack().redo();
		setUndoStackUpdates(true, changedValue);
		return "success";
	}

	public String status() throws Exception {
		setUndoStackUpdates(false, null);
		return "success";
	}

	public String undo() throws Exception {
		String changedValue = getUndoStack().hasUndo() ?
				getUndoStack().nextUndo().getOldValues() : "{}";
		getUndoStack().undo();
		setUndoStackUpdates(true, changedValue);
		return "success";
	}

	// Helpers
	protected ThemeUndoStack getUndoStack() {
		return ThemeUndoStack.getUndoStack(getThemeName());
	}

	/** JSON values from the server. */
	public String getResult() {
		return this.result;
	}

	public String getThemeName() {
		return this.themeName;
	}
	
	public String getProperty() {
		return this.property; 
	}

	public String getValue() {
		return this.value;
	}

	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	public void setUndoStackUpdates(boolean cssRefreshNeeded,
			String changedValue) throws JSONException {
		// The stack is read after any move, and each entry becomes its changeset's old or new
		// values, or false when there is none; for example, a fresh stack gives undo false and
		// redo false.
		ThemeChangeset nextUndo = getUndoStack().nextUndo();
		ThemeChangeset nextRedo = getUndoStack().nextRedo();
		JSONObject json = new JSONObject();
		// false when there is nothing to undo or redo
		json.put("undo", nextUndo == null ? Boolean.valueOf(false)
						: nextUndo.getOldValues());
		json.put("redo", nextRedo == null ? Boolean.valueOf(false)
						: nextRedo.getNewValues());
		json.put("reloadCSS", cssRefreshNeeded);
		// changed is added only when a value is given, so execute and status leave it out.
		if (BravelixString.isSet(changedValue))
			json.put("changed", changedValue);
		this.result = json.toString();
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public void validate() {
		super.validate();
		// Site administrators, and administrators of a space that uses the theme, may design it.
		boolean permitted = Confluence.isConfluenceAdministrator();
		for (Space space : ThemePlugin.spacesUsingTheme(getThemeName()))
			permitted = permitted || Confluence.canAdministerSpace(space);
		if (!permitted)
			addActionError(getText("config.insufficient.permissions"));
	}
}
