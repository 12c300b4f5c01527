package com.bravelix.designer.actions;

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

/**
 * Builds popup help for one theme setting from language pack keys made of KEY_ROOT, the setting
 * key and a suffix.
 */
public class PopupHelpAction extends ConfluenceActionSupport
	{
	public static final String KEY_ROOT = "com.bravelix.designer.setting.";
	public static final String IMAGES_SUFFIX = ".images";
	public static final String EXAMPLE_SUFFIX = ".example";
	public static final String DEFAULT_IMAGE_TYPE = ".png";
	public static final String HELP_PAGE = ".help.page";
	public static final String SUPPRESS_LABEL = ".suppress.label";
	public static final String TOUR_NAME = ".lesson-plan";
	public static final String TOUR_BUTTON_TEXT = TOUR_NAME + ".button.text";
	public static final String IMAGE_FILE_LOCATION = "images/theme-designer/help/";

	protected String name; // currently not needed, but passed as a parameter
	protected String key; // theme setting name, without prefixes, used to find all properties in bulk
	protected List<String> args;

	protected String getCaption(String imageName)
		{
		// For key "color" and image "a.png" this looks up
		// "com.bravelix.designer.setting.color.images.a.png".
		return getValueIfSpecified(getKeyWithRoot() + IMAGES_SUFFIX + "." + imageName);
		}

	public String getExample()
		{
		return getValueIfSpecified(getKeyWithRoot() + EXAMPLE_SUFFIX);
		}

	public String getFormattedMessage()
		{
		return getValueIfSpecified(getKeyWithRoot());
		}

	public String getHelpPage()
		{
		String helpPage = getValueIfSpecified(getKeyWithRoot() + HELP_PAGE);
		// Encoded so the page name can go into a URL; null when no help page key is defined.
		return BravelixString.isSet(helpPage) ? GeneralUtil.urlEncode(helpPage) : null;
		}

	protected String getImageListValue()
		{
		return getValueIfSpecified(getKeyWithRoot() + IMAGES_SUFFIX);
		}

	public List<List> getImageNamesWithCaptions()
		{
		List<String> imageNames = BravelixString.splitCommaSeparated(getImageListValue());
		// With no image list, falls back to one image named after the key, e.g. "color.png".
		if (imageNames.isEmpty()) imageNames.add(getKey() + DEFAULT_IMAGE_TYPE);
		List<List> namesWithCaptions = new ArrayList<List>();
		for (String imageName : imageNames)
			{
			// Listed images that cannot be found are skipped, so the result may be empty.
			if (!imageExists(imageName)) continue;
			String caption = getCaption(imageName);
			// Each entry is a two-item list of image name and caption; a missing caption becomes
			// an empty string.
			namesWithCaptions.add(Arrays.asList(imageName, caption == null ? "" : caption));
			}
		return namesWithCaptions;
		}

	public String getKeyWithRoot()
		{
		return KEY_ROOT + getKey();
		}

	public String getTourName()
		{
		return getValueIfSpecified(getKeyWithRoot() + TOUR_NAME);
		}

	public String getTourButtonText()
		{
		return getValueIfSpecified(getKeyWithRoot() + TOUR_BUTTON_TEXT);
		}

	/**
	 *
	 * Get a text value from the language pack.
	 *
	 * @param key The key for the value to retrieve.
	 * @return a string containing the language pack text, or null if no action needed.
	 */
	public String getValueIfSpecified(String key)
		{
		if (!BravelixString.isSet(key)) return null;
		String value = Confluence.getText(key);
		if (!BravelixString.isSet(value)) return null; // no key defined
		// A value equal to its own key counts as no key defined.
		if (key.equals(value)) return null; // no key defined
		// The second lookup passes args so placeholders in the text are filled in.
		return Confluence.getText(key, getArgs());
		}

	public boolean getBooleanValue(String key)
		{
		return BravelixBoolean.booleanValue(getValueIfSpecified(key));
		}

	public boolean imageExists(String imageName)
		{
		String resourcePath = IMAGE_FILE_LOCATION + imageName;
		String filePath = ThemeResourceServlet.getServerFileLocation(resourcePath);
		// In developer mode the image is looked for on the file system; otherwise it is looked up
		// as a classpath resource relative to BravelixThemeSettings.
		return ExternalDevelopmentMode.isDeveloperMode()
			? new File(filePath).exists()
			: ClassLoaderUtils.getResource(filePath, BravelixThemeSettings.class) != null;
		}

	public boolean suppressLabel()
		{
		return getBooleanValue(getKeyWithRoot() + SUPPRESS_LABEL);
		}

	public List<String> getArgs()
		{
		return args;
		}

	public String getKey()
		{
		return key;
		}

	public String getName()
		{
		return name;
		}

	public void setArgs(List<String> args)
		{
		this.args = args;
		}

	public void setKey(String key)
		{
		this.key = key;
		}

	public void setName(String name)
		{
		this.name = name;
		}
	}
