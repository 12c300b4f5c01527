/*
 * Macro without a body that renders one fixed Velocity template as inline output.
 */
package com.bravelix.architect.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class BravelixMasterMacro extends BravelixNoBodyMacro {
  public static final String TEMPLATE_NAME = "bravelix-architect/templates/zen-master.vm";

  public synchronized String execute(Map parameters, String bodyText,
      ConversionContext conversionContext) throws MacroExecutionException {
    // Must run before renderTemplate, which depends on the parameters and context this call
    // records on the instance; execute is synchronized because that state lives on the macro
    // object.
    super.execute(parameters, bodyText, conversionContext);
    return renderTemplate(TEMPLATE_NAME);
  }

  /* (non-Javadoc)
   * @see com.atlassian.confluence.macro.Macro#getOutputType()
   */
  public Macro.OutputType getOutputType() {
    return Macro.OutputType.INLINE;
  }
}
