/*
 * Renders an inline image, attached to a page, that can also act as a link. The image name in the
 * first positional parameter is required. The attachment page comes from "attachment-page" or,
 * when that parameter is absent, from the current page, and the image must be attached to it. The
 * "link" parameter is read twice: once as a page, giving an internal URL and an internalLink flag,
 * and once as an anchor.
 */
package com.bravelix.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.util.GeneralUtil;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

@SuppressWarnings( value = "unchecked" )
public class DynamicAreaMacro extends BravelixNoBodyMacro {

	// ========================================================================================================

	public static final String TEMPLATE_NAME = "zen/templates/dynamic-area.vm";

	// ========================================================================================================

	public synchronized String execute ( Map parameters, String body, ConversionContext context ) throws com.atlassian.confluence.macro.MacroExecutionException {

		super.execute( parameters, body, context );

		String image = stringValue( "0" );
		// This check rejects only a null value.
		if ( image == null ) {
			throw new MacroExecutionException( "No image specified." );
		}
		velocityContextAdd( "image", image );

		AbstractPage attachmentPage = pageFromValue( "attachment-page", null );
		// A null page with the parameter set means the name did not resolve. Without the
		// parameter, the page falls back to the current page below.
		if ( (attachmentPage == null) && hasStringValue( "attachment-page" ) ) {
			throw new MacroExecutionException( "Unable to locate the specified attachment page '" + stringValue( "attachment-page" ) + "'." );
		}

		//Default to the current page when no attachment page is given.
		if ((attachmentPage == null) && !hasStringValue( "attachment-page" )) {
			// After the check above, a null page here always means no "attachment-page" was given,
			// so the current page is used.
			attachmentPage = getPage();
		}
		
		if ( !Confluence.pageHasAttachment( attachmentPage, image ) ) {
			throw new MacroExecutionException( "Image '" + image +
					"' is not found attached to the specified page '" + attachmentPage.getTitle() + "'." );
		}
		velocityContextAdd( "attachmentPage", attachmentPage );

		AbstractPage linkPage = pageFromValue( "link", null );
		if ( linkPage != null ) {
			// The URL is the context path plus the encoded page path; for example, "/wiki" and
			// "/display/DOC/Home" give "/wiki/display/DOC/Home".
			velocityContextAdd( "url", Confluence.getContextPath() + GeneralUtil.htmlEncode( linkPage.getUrlPath() ) );
			velocityContextAdd( "internalLink", "true" );
		}

		// The anchor is added whether or not "link" resolved to a page.
		velocityContextAdd( "anchor", anchorFromValue( "link" ) );

		return renderTemplate( TEMPLATE_NAME );
	}

	// ========================================================================================================

	public Macro.OutputType getOutputType () {
		return Macro.OutputType.INLINE;
	}

	// ========================================================================================================

}
