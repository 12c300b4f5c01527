/*
 * Overwrites an existing theme file with the submitted contents and resets theme caches; it
 * refuses to create a missing file and turns any exception into a JSON error.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.json.parser.JSONException;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.theme.settings.BravelixThemeSettings;

public class SaveFileAction extends AbstractThemeFileAction {

	public String execute() throws JSONException {
		try {
			if (!getThemeFile().exists()) {
				return jsonError("File not found: "
						+ getThemeFile().getAbsolutePath());
			}
			BravelixFile.write(getFileContents(), getThemeFile());
			BravelixThemeSettings.resetCaches();
			return jsonSuccess();
		} catch (Exception ex) {
			return jsonError(ex);
		}
	}
}
