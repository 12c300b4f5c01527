/*
 * Renders a content column macro inline from the Velocity template at TEMPLATE_NAME. It calls
 * super.execute first, then runs convertColorPaletteReference on the background and both gradient
 * colors; unlike the block and layer macros it converts no border color.
 */
package com.bravelix.theme.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.toolkit.macros.BravelixColorHandlingMacro;

import java.util.Map;

public class ContentColumnMacro extends BravelixColorHandlingMacro {
	public static final String TEMPLATE_NAME = "bravelix/templates/macros/content-column.vm";

	/**
	 * Synchronized on the instance, as in the other content macros.
	 */
	@Override
	public synchronized String execute(Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		convertColorPaletteReference("background-color");
		convertColorPaletteReference("gradient-top-color");
		convertColorPaletteReference("gradient-bottom-color");
		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

}
