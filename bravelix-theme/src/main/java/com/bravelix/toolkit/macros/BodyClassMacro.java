/*
 * Passes a CSS class name from the first positional parameter to a template that produces inline
 * output. When the parameter is unset, no "bodyClass" entry is put in the template context, so the
 * template sees it as absent rather than empty.
 */
package com.bravelix.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixString;

import java.util.Map;

@SuppressWarnings( value = { "unchecked" } )
public class BodyClassMacro extends BravelixNoBodyMacro {

	// ========================================================================================================

	public static final String TEMPLATE_NAME = "zen/templates/body-class.vm";

	// ========================================================================================================

	public synchronized String execute ( Map parameters, String body, ConversionContext context ) throws MacroExecutionException {

		// The base execute runs before the parameter is read.
		super.execute( parameters, body, context );

		String bodyClass = stringValue( "0" );
		if ( BravelixString.isSet( bodyClass ) ) {
			velocityContextAdd( "bodyClass", bodyClass );
		}

		return renderTemplate( TEMPLATE_NAME );

	}

	// ========================================================================================================

	public Macro.OutputType getOutputType () {
		// Inline output lets the macro sit inside running text without starting a new block.
		return Macro.OutputType.INLINE;
	}

	// ========================================================================================================

}
