package com.bravelix.theme.settings;

import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.json.parser.JSONObject;
import com.opensymphony.util.TextUtils;

/**
 * The icon settings of one theme: the gradient and opacity its icons and their hover states are
 * drawn with.
 */
public class IconProperties {
	protected static final String[] KEYS = { BravelixThemeSettings.ICON_GRADIENT_START_KEY,
			BravelixThemeSettings.ICON_GRADIENT_STOP_KEY, BravelixThemeSettings.ICON_OPACITY_KEY,
			BravelixThemeSettings.HOVER_GRADIENT_START_KEY, BravelixThemeSettings.HOVER_GRADIENT_STOP_KEY,
			BravelixThemeSettings.HOVER_OPACITY_KEY };

	protected ThemeProperties theme;

	public static IconProperties forTheme(String themeName) {
		return new IconProperties(BravelixThemeSettings.getThemeProperties(themeName));
	}

	protected IconProperties(ThemeProperties theme) {
		this.theme = theme;
	}

	/**
	 * The settings as a JSON object of strings; an unset key is "".
	 */
	public String getIconProperties() throws JSONException {
		JSONObject json = new JSONObject();
		for (String key : KEYS) {
			json.put(key, TextUtils.noNull(theme.get(key)));
		}
		return json.toString();
	}
}
