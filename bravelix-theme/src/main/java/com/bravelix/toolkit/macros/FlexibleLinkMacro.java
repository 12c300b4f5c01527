/*
 * Builds an inline link, optionally drawn as a named image, and takes its URL from the first
 * usable source in a fixed order: a page from "link", then "url", then a space blog from "blog",
 * then the current page. A "link" value that names no page stops rendering with an error instead
 * of falling through. The chosen URL goes to the template with an external-link marker when it
 * contains "://", along with a generated id.
 */
package com.bravelix.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.util.ThemePress;

import java.util.Map;

@SuppressWarnings("unchecked")
public class FlexibleLinkMacro extends BravelixNoBodyMacro {

	// ========================================================================================================

	public static final String TEMPLATE_NAME = "zen/templates/flexible-link.vm";

	// ========================================================================================================

	public synchronized String execute ( Map parameters, String body, ConversionContext context )
			throws com.atlassian.confluence.macro.MacroExecutionException {

		super.execute( parameters, body, context );

		String buttonName = stringValue( "image-name" );
		if ( BravelixString.isSet( buttonName ) ) {
			String ext = BravelixFile.fileExtension( buttonName );
			velocityContextAdd( "buttonName", BravelixFile.nameWithoutExtension( buttonName ) );
			// When the image name yields no set extension, the template receives "png".
			velocityContextAdd( "ext", (BravelixString.isSet( ext ) ? ext : "png") );
		}

		String url = null;
		String pageLinkParameter = stringValue( "link" );
		String externalLinkParameter = stringValue( "url" );
		String blogLinkParameter = stringValue( "blog" );

		AbstractPage linkToPage = pageFromValue( "link", null );
		if ( linkToPage != null ) {
			url = Confluence.getPageURL( linkToPage, true );
		}

		// This runs right after the page lookup, so a broken page link is reported instead of
		// being silently replaced by "url", "blog" or the current page.
		if ( hasStringValue( "link" ) && (url == null) ) {
			throw new MacroExecutionException( "The button links to a page that is not available '" +
					pageLinkParameter + "'" );
		}

		if ( BravelixString.isSet( externalLinkParameter ) && (url == null) ) {
			// Values with a scheme, a mailto: prefix or a leading # are used as given. Any other
			// value is treated as a path on this server and is made to start with "/" and then
			// with the context path, so "admin" under context "/wiki" is meant to become
			// "/wiki/admin".
			if ( externalLinkParameter.contains( "://" ) ||
					externalLinkParameter.startsWith( "mailto:" ) ||
					externalLinkParameter.startsWith( "#" ) ) {
				url = externalLinkParameter;
			} else {
				url = BravelixString.ensureStartsWith( externalLinkParameter, "/" );
				url = BravelixString.ensureStartsWith( url, Confluence.getContextPath() );
			}
		}

		if ( BravelixString.isSet( blogLinkParameter ) && (url == null) ) {
			// This is reached only when neither "link" nor "url" produced a URL.
			url = ThemePress.getBlogURLForSpace( blogLinkParameter );
		}

		// default to link to the current page
		if ( url == null ) {
			// Unlike the relative paths built above, this fallback is built from the base URL.
			url = Confluence.getBaseUrl() + getPage().getUrlPath();
		}
		
		velocityContextAdd( "url", url );

		// Only the presence of "://" decides the marker; a scheme URL from "url" gets it, while a
		// context-relative path such as "/wiki/admin" does not.
		if (url.contains( "://" )) {
			velocityContextAdd( "externalLink", "external-link" );
		}
		velocityContextAdd( "uniqueId", ThemePress.safeId( "zen-button-" ) );
		return renderTemplate( TEMPLATE_NAME );
	}

	// ========================================================================================================

	public Macro.OutputType getOutputType () {
		return Macro.OutputType.INLINE;
	}

	// ========================================================================================================

}
