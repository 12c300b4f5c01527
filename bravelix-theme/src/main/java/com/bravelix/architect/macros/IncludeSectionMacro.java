package com.bravelix.architect.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.v2.RenderMode;
import com.bravelix.architect.util.BravelixArchitect;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Include all content from a page. Alternately, include just specific
 * sections from a page.
 */
public class IncludeSectionMacro extends BravelixNoBodyMacro {

  public static final String TEMPLATE_NAME = "bravelix-architect/templates/include-section.vm";

  /**
   * Set on each execute and read by getIncludedContent, so it must be assigned before the template
   * is rendered. This instance state is why execute is synchronized.
   */
  protected AbstractPage includePage;

  /* (non-Javadoc)  
   * @see com.atlassian.confluence.macro.Macro#execute(java.util.Map, 
   * java.lang.String, com.atlassian.confluence.content.render.xhtml.ConversionContext)
   */
  public synchronized String execute(Map parameters, String bodyText,
      ConversionContext conversionContext) throws MacroExecutionException {
    super.execute(parameters, bodyText, conversionContext);

    // The page parameter is required. An empty value fails here rather than at the lookup.
    if (!hasStringValue("page")) {
      throw new MacroExecutionException("Missing parameter: Page");
    }

    // Check to make sure page exists.
    setIncludePage(pageFromValue("page", null));
    // An unresolvable page fails, and the message quotes the raw parameter value.
    if (getIncludePage() == null) {
      throw new MacroExecutionException("Couldn't find page: "
          + stringValue("page"));
    }

    // The current page is refused as its own include source. The comparison is by reference.
    if (getIncludePage() == getPage()) {
      throw new MacroExecutionException(
          "Including content from the current page is not allowed.");
    }
    return renderTemplate(TEMPLATE_NAME);
  }

  /**
   * Return the contents of the named sections of the included page.
   * 
   * @return contents of the named sections of the included page
   * 
   * @throws XhtmlException
   * @throws XMLStreamException
   */
  public List<String> getIncludedContent() throws XhtmlException,
      XMLStreamException {
    // section-name is read as a comma-separated list of section names on the included page.
    return BravelixArchitect.pageSectionContentsList(getIncludePage(),
        commaSeparatedListValue("section-name"));
  }

  /* (non-Javadoc)
   * @see com.atlassian.confluence.macro.Macro#getBodyRenderMode()
   */
  @Override
  public RenderMode getBodyRenderMode() {
    return RenderMode.INLINE;
  }

  /* (non-Javadoc)
   * @see com.atlassian.confluence.macro.Macro#getOutputType()
   */
  public Macro.OutputType getOutputType() {
    return Macro.OutputType.INLINE;
  }

  public AbstractPage getIncludePage() {
    return includePage;
  }

  public void setIncludePage(AbstractPage includePage) {
    this.includePage = includePage;
  }
}
