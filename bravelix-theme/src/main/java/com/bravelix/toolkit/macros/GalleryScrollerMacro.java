/*
 * Renders a template for an inline gallery scroller without adding anything to the template
 * context itself. Parameters and body are only handed to the base execute.
 */
package com.bravelix.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixBaseMacro;

import java.util.Map;

@SuppressWarnings( value = { "unchecked" } )
public class GalleryScrollerMacro extends BravelixBaseMacro {

	// ========================================================================================================

	public static final String TEMPLATE_NAME = "zen/templates/gallery-scroller.vm";

	// ========================================================================================================

	public synchronized String execute ( Map parameters, String body, ConversionContext context ) throws MacroExecutionException {

		// The base execute receives the body; nothing here reads or changes it.
		super.execute( parameters, body, context );

		return renderTemplate( TEMPLATE_NAME );
	}

	// ========================================================================================================

	public Macro.OutputType getOutputType () {
		return Macro.OutputType.INLINE;
	}

	// ========================================================================================================

}
