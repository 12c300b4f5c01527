/*
 * Renders an inline link to a space's blog through a Velocity template. The link text comes from
 * the first positional parameter ("0"), defaults to "Blog" and is HTML-encoded. The target space
 * is the one named by the "space" parameter, or the page's own space when that parameter is
 * absent. A space key that is given but does not resolve stops rendering with an error instead of
 * falling back.
 */
package com.bravelix.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.GeneralUtil;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

@SuppressWarnings( value = { "unchecked" } )
public class BlogLinkMacro extends BravelixNoBodyMacro {

	// ========================================================================================================

	public static final String TEMPLATE_NAME = "zen/templates/blog-link.vm";

	// ========================================================================================================

	public synchronized String execute ( Map parameters, String body, ConversionContext context ) throws MacroExecutionException {

		// The base execute runs before any parameter is read or any template value is set.
		super.execute( parameters, body, context );

		velocityContextAdd( "text", GeneralUtil.htmlEncode( stringValueUnescaped( "0", "Blog" ) ) );

		Space space = Confluence.getSpace( stringValue( "space" ) );
		// Both checks are needed because a null space also results when no key was given, and that
		// is the fallback case, not an error.
		if ( (space == null) && hasStringValue( "space" ) ) {
			throw new MacroExecutionException( "Invalid space key provided: '" + stringValue( "space" ) + "'" );
		}
		space = (space == null) ? getSpace() : space;

		// The URL is the context path plus "/display/blog-" plus the encoded key; for example,
		// context path "/wiki" and key "DOC" give "/wiki/display/blog-DOC".
		velocityContextAdd( "url", Confluence.getContextPath() + "/display/blog-" +
				GeneralUtil.htmlEncode( space.getKey() ) );

		return renderTemplate( TEMPLATE_NAME );
	}

	// ========================================================================================================

	public Macro.OutputType getOutputType () {
		return Macro.OutputType.INLINE;
	}

	// ========================================================================================================

}
