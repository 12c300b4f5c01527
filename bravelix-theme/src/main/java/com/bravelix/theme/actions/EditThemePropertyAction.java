/*
 * Changes one theme property and keeps an undo/redo history of such changes for each theme,
 * answering every request with a JSON summary. execute reads the old value before applying the new
 * one, so the undo stack can record both. undo and redo capture the values they are about to
 * restore before moving the stack. Each action then calls setUndoStackUpdates, which reads the
 * stack's new top entries and stores the JSON in the inherited result field.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.json.parser.JSONObject;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.designer.ThemeChangeset;
import com.bravelix.theme.designer.ThemeUndoStack;
import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.settings.ThemePlugin;
import com.bravelix.theme.settings.ThemeProperties;

public class EditThemePropertyAction extends BravelixActionSupport {
	protected String property;
	protected String value;

	@Override
	public String execute() throws Exception {
		// Read before apply so the undo entry holds the value that was in force; after apply this
		// would return the new value.
		String oldValue = ThemeProperties.getThemeProperties(getThemeName())
				.get(getProperty());
		ThemePlugin.apply(getThemeName(), getProperty(), getValue());
		ThemeChangeset changeset = getUndoStack().addChange(getProperty(),
				oldValue, getValue());
		setUndoStackUpdates(true, changeset.getNewValues(),
				"Change", true);
		return SUCCESS;
	}

	public String redo() throws Exception {
		// An empty JSON object is reported as the change when there is nothing to redo.
		String changedValue = "{}";
		if (getUndoStack().hasRedo()) {
			// Taken before redo() moves the stack, because afterwards nextRedo points at a
			// different entry.
			changedValue = getUndoStack().nextRedo().getNewValues();
		}
		getUndoStack().redo();
		setUndoStackUpdates(true, changedValue,
				"Redo", false);
		return SUCCESS;
	}

	public String status() throws Exception {
		setUndoStackUpdates(false, null, "Status", false);
		return SUCCESS;
	}

	public String undo() throws Exception {
		String changedValue = "{}";
		if (getUndoStack().hasUndo()) {
			changedValue = getUndoStack().nextUndo().getOldValues();
		}
		getUndoStack().undo();
		setUndoStackUpdates(true, changedValue,
				"Undo", false);
		return SUCCESS;
	}

	protected ThemeUndoStack getUndoStack() {
		return ThemeUndoStack.getUndoStack(getThemeName());
	}

	public String getProperty() {
		return property;
	}

	public String getValue() {
		return value;
	}

	/**
	 * undo and redo carry false when the stack has nothing in that direction, otherwise the values
	 * that step would restore. cacheKey is added only when CSS must reload, manual is added only
	 * when the caller passes true, and changed is added only when set, so status sends neither
	 * cacheKey nor changed.
	 */
	public void setUndoStackUpdates(boolean cssRefreshNeeded,
			String changedValue, String whatHappened, boolean manual)
			throws JSONException {
		ThemeChangeset nextUndo = getUndoStack().nextUndo();
		ThemeChangeset nextRedo = getUndoStack().nextRedo();
		JSONObject json = new JSONObject();
		json.put("whatHappened", whatHappened);
		json.put("undo", nextUndo == null ? false : nextUndo.getOldValues());
		json.put("redo", nextRedo == null ? false : nextRedo.getNewValues());
		json.put("reloadCSS", cssRefreshNeeded);
		if (manual) {
			json.put("manual", true);
		}
		if (cssRefreshNeeded) {
			json.put("cacheKey",
					BravelixThemeSettings.cssBundle("all", "bravelix", getPageId(), getSpaceKey()));
		}
		if (BravelixString.isSet(changedValue)) {
			json.put("changed", changedValue);
		}
		result = json.toString();
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
