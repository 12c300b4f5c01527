/*
 * Looks up help-popup text for one designer setting from message keys built as KEY_ROOT plus the
 * key plus a suffix, and lists the help images that exist. Every lookup goes through
 * getValueIfSpecified, which treats a missing message as null and formats present ones with args.
 * Images come from a comma-separated list under the .images key, fall back to the key's own .png,
 * and are kept only if found on disk in developer mode or on the classpath otherwise.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.core.util.ClassLoaderUtils;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.settings.BravelixThemeSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PopupHelpAction extends ConfluenceActionSupport {

	/**
	 * Shared prefix for all lookups; for key "logo" the example text is read from
	 * "com.bravelix.designer.setting.logo.example".
	 */
	public static final String KEY_ROOT = "com.bravelix.designer.setting.";

	public static final String IMAGES_SUFFIX = ".images";

	public static final String EXAMPLE_SUFFIX = ".example";

	public static final String CSS_PROPERTY_SUFFIX = ".css";

	public static final String ERROR_SUFFIX = ".error";

	public static final String WARNING_SUFFIX = ".warning";

	public static final String SUCCESS_SUFFIX = ".success";

	public static final String HINT_SUFFIX = ".hint";

	public static final String DEFAULT_IMAGE_TYPE = ".png";

	public static final String HELP_PAGE = ".help.page";

	public static final String SUPPRESS_PROPERTIES = ".suppress.properties";

	public static final String TOUR_NAME = ".lesson-plan";

	/**
	 * Resolves to ".lesson-plan.button.text", so the button text key sits under the tour key.
	 */
	public static final String TOUR_BUTTON_TEXT = TOUR_NAME + ".button.text";

	public static final String IMAGE_FILE_LOCATION = "images/theme-designer/help/";

	protected List<String> args;
	protected String key;
	protected String name;

	protected String getCaption(String imageKey) {
		// For key "logo" and imageKey "a.png" this is
		// "com.bravelix.designer.setting.logo.images.a.png".
		return getValueIfSpecified(getKeyWithRoot() + IMAGES_SUFFIX + "."
				+ imageKey);
	}

	public String getExample() {
		return getValueIfSpecified(getKeyWithRoot() + EXAMPLE_SUFFIX);
	}

	public String getCssProperty() {
		return getValueIfSpecified(getKeyWithRoot() + CSS_PROPERTY_SUFFIX);
	}

	public String getError() {
		return getValueIfSpecified(getKeyWithRoot() + ERROR_SUFFIX);
	}

	public String getWarning() {
		return getValueIfSpecified(getKeyWithRoot() + WARNING_SUFFIX);
	}

	public String getSuccess() {
		return getValueIfSpecified(getKeyWithRoot() + SUCCESS_SUFFIX);
	}

	public String getHint() {
		return getValueIfSpecified(getKeyWithRoot() + HINT_SUFFIX);
	}

	public String getFormattedMessage() {
		return getValueIfSpecified(getKeyWithRoot());
	}

	public String getHelpPage() {
		String helpPage = getValueIfSpecified(getKeyWithRoot() + HELP_PAGE);
		// The page name is URL-encoded for use in a link; an unset value gives null.
		return BravelixString.isSet(helpPage) ? GeneralUtil.urlEncode(helpPage)
				: null;
	}

	protected String getImageListValue() {
		return getValueIfSpecified(getKeyWithRoot() + IMAGES_SUFFIX);
	}

	/**
	 * Returns pairs of image name and caption; a missing caption becomes "" so each pair holds two
	 * strings. Names whose file is not found are dropped, so the result can be empty.
	 */
	public List<List> getImageNamesWithCaptions() {
		// Without an image list, use one image named after the message key
		List<String> imageNames = BravelixString
				.splitCommaSeparated(getImageListValue());
		if (imageNames.isEmpty()) {
			imageNames.add(getKey() + DEFAULT_IMAGE_TYPE);
		}

		// Get captions for each image
		List<List> namesWithCaptions = new ArrayList<List>();
		for (String imageName : imageNames) {
			if (imageExists(imageName)) {
				String caption = getCaption(imageName);
				namesWithCaptions.add(Arrays.asList(imageName,
						caption == null ? "" : caption));
			}
		}
		return namesWithCaptions;
	}

	public String getKeyWithRoot() {
		return KEY_ROOT + getKey();
	}

	public String getTourName() {
		return getValueIfSpecified(getKeyWithRoot() + TOUR_NAME);
	}

	public String getTourButtonText() {
		return getValueIfSpecified(getKeyWithRoot() + TOUR_BUTTON_TEXT);
	}

	/**
	 * A message counts as missing when it is unset or equal to its own key, and null is returned.
	 * Otherwise the text is fetched again with args so placeholders are filled in.
	 */
	public String getValueIfSpecified(String key) {
		if (!BravelixString.isSet(key)) {
			return null;
		}
		String value = Confluence.getText(key);
		if (!BravelixString.isSet(value) || key.equals(value)) {
			return null;
		}
		return Confluence.getText(key, getArgs());
	}

	public boolean getBooleanValue(String key) {
		return BravelixBoolean.booleanValue(getValueIfSpecified(key));
	}

	public boolean imageExists(String imageName) {
		String resourcePath = IMAGE_FILE_LOCATION + imageName;
		// The path is resolved through ThemeResourceServlet in both modes; only the existence
		// check differs.
		String filePath = ThemeResourceServlet
				.getServerFileLocation(resourcePath);

		// Developer mode checks the file system. Otherwise the resource is looked up on the
		// classpath relative to BravelixThemeSettings.
		if (ExternalDevelopmentMode.isDeveloperMode()) {
			return new File(filePath).exists();
		} else {
			return ClassLoaderUtils.getResource(filePath,
					BravelixThemeSettings.class) != null;
		}
	}

	/**
	 * Driven by the .suppress.properties message, read as a boolean by BravelixBoolean.
	 */
	public boolean suppressProperties() {
		return getBooleanValue(getKeyWithRoot() + SUPPRESS_PROPERTIES);
	}

	public List<String> getArgs() {
		return args;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public void setArgs(List<String> args) {
		this.args = args;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setName(String name) {
		this.name = name;
	}

}
