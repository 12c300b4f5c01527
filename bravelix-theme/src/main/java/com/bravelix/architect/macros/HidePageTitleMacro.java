/*
 * Macro without a body whose whole output is the hide-page-title Velocity template; it makes no
 * decisions of its own.
 */
package com.bravelix.architect.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class HidePageTitleMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "bravelix-architect/templates/hide-page-title.vm";

	/* (non-Javadoc)
	 * @see com.atlassian.confluence.macro.Macro#execute(java.util.Map,
	 * java.lang.String, com.atlassian.confluence.content.render.xhtml.ConversionContext)
	 */
	@Override
	public synchronized String execute(Map parameters, String bodyText,
		ConversionContext conversionContext) throws MacroExecutionException {
		// Must come first, since renderTemplate relies on the parameters and context this call
		// records.
		super.execute(parameters, bodyText, conversionContext);

		return renderTemplate(TEMPLATE_NAME);
	}

}
