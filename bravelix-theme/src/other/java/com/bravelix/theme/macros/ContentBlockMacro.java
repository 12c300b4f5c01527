/*
 * Renders a content block macro inline from the Velocity template at TEMPLATE_NAME. It first calls
 * super.execute with the call's arguments, then passes the background, gradient top, gradient
 * bottom and border color parameters through convertColorPaletteReference before rendering.
 */
package com.bravelix.theme.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.toolkit.macros.BravelixColorHandlingMacro;

import java.util.Map;

public class ContentBlockMacro extends BravelixColorHandlingMacro {
	public static final String TEMPLATE_NAME = "bravelix/templates/macros/content-block.vm";

	/**
	 * Synchronized on the instance, so overlapping calls on one macro object run one at a time.
	 */
	@Override
	public synchronized String execute(Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		convertColorPaletteReference("background-color");
		convertColorPaletteReference("gradient-top-color");
		convertColorPaletteReference("gradient-bottom-color");
		convertColorPaletteReference("border-color");
		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

}
