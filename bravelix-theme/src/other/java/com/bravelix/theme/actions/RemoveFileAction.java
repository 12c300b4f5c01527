/*
 * Deletes a theme file, drops its name from the theme's space-separated file list property,
 * applies the new list and resets theme caches; any exception becomes a JSON error instead of
 * propagating.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.json.parser.JSONException;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.settings.ThemePlugin;

public class RemoveFileAction extends AbstractThemeFileAction {

	public String execute() throws JSONException {
		try {
			BravelixFile.removeFile(getThemeFile());
			BravelixList files = new BravelixList(getFileNames());
			files.remove(getFilename());
			ThemePlugin.apply(getThemeName(),
					getFileNamesProperty(),
					files.join(" "));
			BravelixThemeSettings.resetCaches();
			return jsonSuccess();
		} catch (Exception ex) {
			return jsonError(ex);
		}
	}
}
