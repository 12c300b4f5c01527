/*
 * Renders a content layer macro inline from the Velocity template at TEMPLATE_NAME. After
 * super.execute it converts eight color parameters with convertColorPaletteReference: the layer's
 * background, gradient and border colors, then the same four with a container- prefix.
 */
package com.bravelix.theme.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.toolkit.macros.BravelixColorHandlingMacro;

import java.util.Map;

public class ContentLayerMacro extends BravelixColorHandlingMacro {
	public static final String TEMPLATE_NAME = "bravelix/templates/macros/content-layer.vm";

	@Override
	public synchronized String execute(Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		convertColorPaletteReference("background-color");
		convertColorPaletteReference("gradient-top-color");
		convertColorPaletteReference("gradient-bottom-color");
		convertColorPaletteReference("border-color");
		// Each name is converted by its own call, so a new color parameter needs its own line
		// here.
		convertColorPaletteReference("container-background-color");
		convertColorPaletteReference("container-gradient-top-color");
		convertColorPaletteReference("container-gradient-bottom-color");
		convertColorPaletteReference("container-border-color");
		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
