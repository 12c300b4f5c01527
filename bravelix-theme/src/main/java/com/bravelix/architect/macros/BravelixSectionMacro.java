package com.bravelix.architect.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.util.ThemePress;
import com.bravelix.toolkit.macros.BravelixColorHandlingMacro;

import java.util.Map;

/**
 * Splits contents of page into blocks on the page. The attributes
 * border and background turn the border and the background of the block
 * on or off, background-image sets a background image, and the attribute
 * background-color specifies the color of the background of the block.
 */
public class BravelixSectionMacro extends BravelixColorHandlingMacro {

	public static final String FORCE_RENDER_PARAM = "force-render";
	public static final String SECTION_CONTENTS_ONLY_PARAM = "section-contents-only";
	public static final String FROM_MASTER_PARAM = "from-master";

	public static final String TEMPLATE_NAME = "bravelix-architect/templates/zen-section.vm";

	protected ThirdPartyPluginLicenseStorageManager thirdPartyPluginLicenseStorageManager;

	/* (non-Javadoc)
	 * @see com.atlassian.confluence.macro.Macro#execute(java.util.Map,
	 * java.lang.String, com.atlassian.confluence.content.render.xhtml.ConversionContext)
	 */
	@Override
	public synchronized String execute(Map parameters, String bodyText,
		ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, bodyText, conversionContext);

		// A mobile view or an explicit force-render parameter bypasses the column skip below.
		boolean forceRender = isMobile() || booleanValue(FORCE_RENDER_PARAM);

		// If is a Bravelix theme and is a column section,
		// the hide should be handled by ThemePress, so don't render this.
		if (ThemePress.isBravelix(getSpace()) && hasStringValue("column")
			&& !forceRender) {
			// The column section is omitted with empty output, not an error.
			return "";
		}

		// Set parameters
		if (booleanValue("border", true)) {
			velocityContextAdd("border", "true");
		} else {
			velocityContextAdd("no-border", "no-border");
		}
		if (booleanValue("background", true)) {
			velocityContextAdd("background", "true");
		} else {
			velocityContextAdd("no-background", "no-background");
		}

		// If the no page title flag is set, add it to template parameters
		if (booleanValue("no-page-title")) {
			velocityContextAdd("noPageTitle", "true");
		}

		// Handle background-image parameter
		String backgroundImage = stringValue("background-image");
		// A value that resolves to an attachment of this page is passed as the Attachment. Any
		// other set value goes to the template as the raw string under the same key, so the
		// template must handle both types.
		if (BravelixString.isSet(backgroundImage)) {
			Attachment attachment =
					ThemePress.parseAttachment(backgroundImage, getPage());
			if (attachment != null) {
				velocityContextAdd("background-image-attachment", attachment);
			} else {
				velocityContextAdd("background-image-attachment", backgroundImage);
			}
		}

		// Handle the background-color parameter.
		setDefaultColorParameter("background-color", null);

		// Render java.lang.String from template, using template variables.
		return renderTemplate(TEMPLATE_NAME);
	}

	/* (non-Javadoc)
	 * @see com.atlassian.confluence.macro.Macro#getBodyType()
	 */
	@Override
	public Macro.BodyType getBodyType() {
		// The section's content is its rich-text body.
		return Macro.BodyType.RICH_TEXT;
	}

	public ThirdPartyPluginLicenseStorageManager getThirdPartyPluginLicenseStorageManager() {
		return thirdPartyPluginLicenseStorageManager;
	}

	public void setThirdPartyPluginLicenseStorageManager(
		ThirdPartyPluginLicenseStorageManager thirdPartyPluginLicenseStorageManager) {
		this.thirdPartyPluginLicenseStorageManager = thirdPartyPluginLicenseStorageManager;
	}
}
