/*
 * Resolves the page named by the page parameter and passes its URL, plus an id derived from a
 * fixed prefix, to a Velocity template. The rendered markup is then run through
 * BravelixString.ensureOuterParagraph before it is returned. A page that cannot be resolved fails
 * the macro instead of producing a dead link.
 */
package com.bravelix.architect.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.util.ThemePress;

import java.util.Map;

/**
 * Makes the containing section a link to a page.
 * The attribute page names the page the whole section targets.
 */
public class WholeSectionLinkMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "bravelix-architect/templates/whole-section-link.vm";
	public static final String PAGE_PARAM = "page";

	/* (non-Javadoc)
	 * @see com.atlassian.confluence.macro.Macro#execute(java.util.Map,
	 * java.lang.String, com.atlassian.confluence.content.render.xhtml.ConversionContext)
	 */
	@Override
	public synchronized String execute(Map parameters, String bodyText,
		ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, bodyText, conversionContext);

		// Check that target page exists.
		AbstractPage page = pageFromValue(PAGE_PARAM, null);
		// With null as the fallback, a null result means the page parameter did not resolve to a
		// page.
		if (page == null) {
			throw new MacroExecutionException("Unable to locate specified page: '"
				+ stringValue(PAGE_PARAM) + "'");
		}
		velocityContextAdd("url", Confluence.getPageURL(page, true));
		// The template gets an element id that ThemePress.safeId derives from this prefix.
		velocityContextAdd("safeId", ThemePress.safeId("whole-section-link-"));
		String result = renderTemplate(TEMPLATE_NAME);
		// The rendered template is post-processed here rather than returned as is.
		return BravelixString.ensureOuterParagraph(result, false);
	}

	/* (non-Javadoc)
	 * @see com.atlassian.confluence.macro.Macro#getOutputType()
	 */
	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
