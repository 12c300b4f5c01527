/*
 * Renders a link to the page in another space that has the same title as the current page,
 * optionally drawn as an attached image. The space key in the first positional parameter is
 * required and must name an existing space. The image page comes from "link-image-page" or
 * defaults to the current page, and a named "link-image" must be attached to it. Each failed check
 * stops rendering with a message naming the bad value.
 */
package com.bravelix.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixString;

import java.util.Map;

@SuppressWarnings("unchecked")
public class CrossSpaceLinkMacro extends BravelixNoBodyMacro {

	// ========================================================================================================

	public static final String TEMPLATE_NAME = "zen/templates/cross-space-link.vm";

	// ========================================================================================================

	public synchronized String execute ( Map parameters, String body, ConversionContext context ) throws com.atlassian.confluence.macro.MacroExecutionException {

		super.execute( parameters, body, context );

		String spaceKey = stringValue( "0" );

		if ( !BravelixString.isSet( spaceKey ) ) {
			throw new MacroExecutionException( "Missing space key parameter." );
		}

		if ( Confluence.getSpace( spaceKey ) == null ) {
			throw new MacroExecutionException( "Specified space key '" + spaceKey + "' does not exist." );
		}

		// The target is looked up by the current page's title in the given space; for example, key
		// "DOCS" on a page titled "Install" looks up "Install" in DOCS.
		velocityContextAdd( "target", Confluence.getPage( spaceKey, getPage().getTitle() ) );

		AbstractPage page = pageFromValue( "link-image-page", null );
		// A null page with no parameter is the default case, but a null page with the parameter
		// set means the given name did not resolve.
		if ( (page == null) && hasStringValue( "link-image-page" ) ) {
			throw new MacroExecutionException( "Unable to locate the specified attachment page '" + stringValue( "link-image-page" ) + "'." );
		}

		if ( page == null ) {
			page = getPage();
		}
		String linkImage = stringValue( "link-image" );

		if ( BravelixString.isSet( linkImage ) ) {
			// The page is added before the attachment check, but a failed check throws on the next
			// line, so the template never renders with a page that lacks the image.
			velocityContextAdd( "link-image-page", page );
			if ( !Confluence.pageHasAttachment( page, linkImage ) ) {
				throw new MacroExecutionException( "Image '" + linkImage + "' is not found attached to the specified page '" + page.getTitle() + "'." );
			}
			velocityContextAdd( "link-image", linkImage );
		}

		return renderTemplate( TEMPLATE_NAME );
	}

	// ========================================================================================================

}
