/*
 * Renders an attached image with an image map built from the macro body. A variable name from
 * ThemePress.safeId is passed to the template as "dynamicMap" and is also written into the body
 * wherever the placeholder "dynamicMapVariableWillReplaceThis" appears, so the body and the
 * template use the same name. The image and attachment-page rules match the dynamic-area macro:
 * the image is required, the page defaults to the current one, and the image must be attached to
 * it.
 */
package com.bravelix.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixBaseMacro;
import com.bravelix.theme.util.ThemePress;

import java.util.Map;

@SuppressWarnings("unchecked")
public class DynamicImageMapMacro extends BravelixBaseMacro {

	// ========================================================================================================

	public static final String TEMPLATE_NAME = "zen/templates/dynamic-image-map.vm";

	// ========================================================================================================

	public synchronized String execute ( Map parameters, String body, ConversionContext context )
			throws com.atlassian.confluence.macro.MacroExecutionException {

		super.execute( parameters, body, context );

		// The name is generated once per render and shared by the template context and the body
		// rewrite below.
		String dynamicMapVariable = ThemePress.safeId( "dynamicMap" );
		velocityContextAdd( "dynamicMap", dynamicMapVariable );

		String image = stringValue( "0" );
		if ( image == null ) {
			throw new MacroExecutionException( "No image specified." );
		}
		velocityContextAdd( "image", image );

		AbstractPage attachmentPage = pageFromValue( "attachment-page", null );
		if ((attachmentPage == null) && hasStringValue( "attachment-page" )) {
			throw new MacroExecutionException( "Unable to locate the specified attachment page '" +
					stringValue( "attachment-page" ) + "'." );
		}

		// After the check above, null here means no "attachment-page" was given, so the current
		// page is used.
		if ( attachmentPage == null ) {
			attachmentPage = getPage();
		}
		if ( !Confluence.pageHasAttachment( attachmentPage, image ) ) {
			throw new MacroExecutionException( "Image '" + image +
					"' is not found attached to the specified page '" + attachmentPage.getTitle() + "'." );
		}

		velocityContextAdd( "attachmentPage", attachmentPage );
		// replaceAll treats its first argument as a regex and its second as a replacement pattern.
		// The placeholder contains no regex metacharacters, and the generated name must contain no
		// $ or \ to be inserted literally.
		body = body.replaceAll( "dynamicMapVariableWillReplaceThis", dynamicMapVariable );
		velocityContextAdd( "body", body );

		return renderTemplate( TEMPLATE_NAME );
	}

	// ========================================================================================================

	public Macro.OutputType getOutputType () {
		return Macro.OutputType.INLINE;
	}

	// ========================================================================================================

}
