/*
 * Changes one theme property at a time, keeps an undo history of the changes and answers each call
 * with a JSON string. execute reads the current value before applying the new one, so both can go
 * on the undo stack. Every path ends in setUndoStackUpdates, which reports what the next undo and
 * redo would apply.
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

public class EditDesignAction extends BravelixActionSupport {

  protected String property;
  protected String value;

  @Override
  public String execute() throws Exception {
    // Read before apply, otherwise the stored old value would already be the new one.
    String oldValue = ThemeProperties.getThemeProperties(getThemeName()).get(
        getProperty());
    ThemePlugin.apply(getThemeName(), getProperty(), getValue());
    getUndoStack().addChange(getProperty(), oldValue, getValue());
    setUndoStackUpdates(true, null);
    return SUCCESS;
  }

  public String redo() throws Exception {
    // Taken before the stack moves; with nothing to redo the client gets "{}" as the changed
    // values.
    String changedValue = getUndoStack().hasRedo()? 
      getUndoStack().nextRedo().getNewValues() : "{}";
    getUndoStack().redo();
    setUndoStackUpdates(true, changedValue);
    return SUCCESS;
  }

  public String status() throws Exception {
    // Reports the stack only, without asking the client to reload CSS.
    setUndoStackUpdates(false, null);
    return SUCCESS;
  }

  public String undo() throws Exception {
    String changedValue = getUndoStack().hasUndo()?
      getUndoStack().nextUndo().getOldValues() : "{}";
    getUndoStack().undo();
    setUndoStackUpdates(true, changedValue);
    return SUCCESS;
  }

  protected ThemeUndoStack getUndoStack() {
    // Fetched by theme name on every call, so all methods work on the current theme's stack.
    return ThemeUndoStack.getUndoStack(getThemeName());
  }

  public String getProperty() {
    return this.property;
  }

  public String getValue() {
    return this.value;
  }

  public void setUndoStackUpdates(boolean clearCSS, String changedValue)
      throws JSONException {
    ThemeChangeset nextUndo = getUndoStack().nextUndo();
    ThemeChangeset nextRedo = getUndoStack().nextRedo();
    JSONObject json = new JSONObject();

    // Used to update the UI
    json.put("undo", nextUndo == null ? false : nextUndo
        .getOldValues());
    json.put("redo", nextRedo == null ? false : nextRedo
        .getNewValues());

    // Used to update the CSS
    json.put("reloadCSS", clearCSS);
    if (clearCSS) {
      // Only a CSS reload needs the bundle key.
      json.put("cacheKey", BravelixThemeSettings.cssBundle("all", getThemeName()));
    }
    if (BravelixString.isSet(changedValue)) {
      json.put("changed", changedValue);
    }
    // Stored in the inherited result field rather than returned.
    this.result = json.toString();
  }

  public void setProperty(String property) {
    this.property = property;
  }

  public void setValue(String value) {
    this.value = value;
  }

}
