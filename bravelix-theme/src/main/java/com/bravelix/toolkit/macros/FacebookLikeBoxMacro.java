/*
 * Passes the "href" parameter, URL-encoded, to a template that renders an inline like box. No
 * parameter is validated here.
 */
package com.bravelix.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.GeneralUtil;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

@SuppressWarnings("unchecked")
public class FacebookLikeBoxMacro extends BravelixNoBodyMacro {

	// ========================================================================================================

	public static final String TEMPLATE_NAME = "zen/templates/facebook-likebox.vm";

	// ========================================================================================================

	public synchronized String execute ( Map parameters, String body, ConversionContext context ) throws MacroExecutionException {

		super.execute( parameters, body, context );
		// The value is read unescaped and then URL-encoded, so it is encoded once rather than on
		// top of an earlier escape.
		velocityContextAdd( "href", GeneralUtil.urlEncode( stringValueUnescaped( "href" ) ) );
		return renderTemplate( TEMPLATE_NAME );

	}

	// ========================================================================================================

	public Macro.OutputType getOutputType () {
		// Inline output type, so the box can sit within surrounding content.
		return Macro.OutputType.INLINE;
	}

	// ========================================================================================================

}
