/*
 * Renders the column macro in the same way: the base macro's execute handles the parameters, body
 * and context, and the column template's output is returned as inline content.
 */
package com.bravelix.theme.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixBaseMacro;

import java.util.Map;

public class ContentColumnMacro extends BravelixBaseMacro {
	public final static String TEMPLATE_NAME = "bravelix/templates/macros/content-column.vm";

	/**
	 * @see com.bravelix.core.macros.BravelixBaseMacro#execute(java.util.Map,
	 *      java.lang.String,
	 *      com.atlassian.confluence.content.render.xhtml.ConversionContext)
	 */
	@Override
	public synchronized String execute(Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		// The base result is ignored. Because the method is synchronized, concurrent calls on one
		// macro instance perform these two steps one call at a time.
		super.execute(parameters, body, conversionContext);
		return renderTemplate(TEMPLATE_NAME);
	}

	/**
	 * @see com.atlassian.confluence.macro.Macro#getOutputType()
	 */
	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
