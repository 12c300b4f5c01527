/*
 * Macro without a body that hides its output from the users it lists. For those users it returns
 * an empty string, and everyone else gets the restrict-section template rendered inline.
 */
package com.bravelix.architect.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class RestrictSectionMacro extends BravelixNoBodyMacro {

  public static final String TEMPLATE_NAME = "bravelix-architect/templates/restrict-section.vm";

  /**
   * Renders the macro.
   * 
   * @throws MacroExecutionException
   */
  @Override
  public synchronized String execute(Map parameters, String bodyText,
      ConversionContext conversionContext) throws MacroExecutionException {
    // Runs first so isCurrentUserInUsers can read this call's parameters.
    super.execute(parameters, bodyText, conversionContext);
    
    // Listed users get nothing rendered.
    if (isCurrentUserInUsers()) return "";
    
    return renderTemplate(TEMPLATE_NAME);
  }

  /* (non-Javadoc)
   * @see com.atlassian.confluence.macro.Macro#getOutputType()
   */
  public Macro.OutputType getOutputType() {
    return Macro.OutputType.INLINE;
  }
}
