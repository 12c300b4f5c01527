/*
 * Renders an inline greeting by passing the current user from Confluence.getUser() to a template.
 * No parameters are read, so what is shown depends on the template and on the value getUser
 * returns.
 */
package com.bravelix.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

@SuppressWarnings( value = { "unchecked" } )
public class GreetingMacro extends BravelixNoBodyMacro {

	// ========================================================================================================

	public static final String TEMPLATE_NAME = "zen/templates/greeting.vm";

	// ========================================================================================================

	public synchronized String execute ( Map parameters, String body, ConversionContext context ) throws MacroExecutionException {

		super.execute( parameters, body, context );
		// The user object, not a name string, goes into the context, so the template chooses which
		// fields to show.
		velocityContextAdd( "user", Confluence.getUser() );
		return renderTemplate( TEMPLATE_NAME );

	}

	// ========================================================================================================

	public Macro.OutputType getOutputType () {
		return Macro.OutputType.INLINE;
	}

	// ========================================================================================================

}
