/*
 * Confluence macro with no body that stores its parameter under the key "0" as the current page's
 * meta description and renders nothing. The value is kept on the page's BravelixPage, where
 * BravelixSEO later reads it back.
 */
package com.bravelix.seo.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.architect.model.BravelixPage;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class SEOMetaDescriptionMacro extends BravelixNoBodyMacro
{
	@Override
	public synchronized String execute(
		Map parameters, String body, ConversionContext conversionContext)
		throws MacroExecutionException 
	{
		super.execute(parameters, body, conversionContext);
		BravelixPage bravelixPage = BravelixPage.get(getPage());
		bravelixPage.setMetaDescription(stringValue("0"));
		// Returns an empty string, so the macro leaves no visible output and its only effect is
		// the stored value.
		return "";
	}
	
	@Override public Macro.OutputType getOutputType() { return Macro.OutputType.INLINE; } 
}
