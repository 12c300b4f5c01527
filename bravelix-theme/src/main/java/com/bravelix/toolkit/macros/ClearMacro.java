/*
 * Renders a fixed template after the base execute has run. Nothing is added to the template
 * context here, so the output depends only on the template.
 */
package com.bravelix.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class ClearMacro extends BravelixNoBodyMacro {

	// ========================================================================================================

	public static final String TEMPLATE_NAME = "zen/templates/clear.vm";

	// ========================================================================================================

	public synchronized String execute ( @SuppressWarnings("rawtypes") Map parameters, String body, ConversionContext context ) throws MacroExecutionException {

		// The base execute still runs first, although no parameter is read afterward.
		super.execute( parameters, body, context );
		return renderTemplate( TEMPLATE_NAME );

	}

	// ========================================================================================================

}
