/*
 * Wraps body content in a template whose visibility starts from the "visible" flag. An "id"
 * parameter is required, and rendering stops with an error when it is absent. The id itself is not
 * added to the template context here.
 */
package com.bravelix.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.renderer.v2.RenderMode;
import com.bravelix.core.macros.BravelixBaseMacro;

import java.util.Map;

@SuppressWarnings("unchecked")
public class DisappearMacro extends BravelixBaseMacro {

	// ========================================================================================================

	public static final String TEMPLATE_NAME = "zen/templates/disappear.vm";

	// ========================================================================================================

	public synchronized String execute ( Map parameters, String body, ConversionContext context ) throws com.atlassian.confluence.macro.MacroExecutionException {

		// The base execute runs before the required "id" parameter is checked.
		super.execute( parameters, body, context );

		if ( !hasStringValue( "id" ) ) {
			throw new MacroExecutionException( "Missing parameter: id" );
		}
		velocityContextAdd( "visible", booleanValue("visible") );

		return renderTemplate( TEMPLATE_NAME );

	}

	// ========================================================================================================

	public RenderMode getBodyRenderMode () {
		// The body is rendered in the legacy renderer's compatibility mode.
		return RenderMode.COMPATIBILITY_MODE;
	}

	// ========================================================================================================

}
