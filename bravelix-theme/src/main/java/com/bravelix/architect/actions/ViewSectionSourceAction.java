/*
 * Serves one section of the current page in two forms. viewStorageFormat stores the section's raw
 * storage-format markup, and viewSource renders the same markup through the edit renderer under a
 * conversion context built from the page. Both put their output in resultHtml and return SUCCESS,
 * and the view reads it through getResultHtml or its alias getSourceHtml. setSectionId must be
 * called before either view method so the right section is picked.
 */
package com.bravelix.architect.actions;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.actions.AbstractPageAwareAction;
import com.atlassian.confluence.renderer.PageContext;
import com.bravelix.architect.model.PageSection;
import com.bravelix.core.confluence.Confluence;

public class ViewSectionSourceAction extends AbstractPageAwareAction {

  protected String sectionId;

  protected String resultHtml;

  public String viewStorageFormat() throws Exception {
    String storageFormat =
        PageSection.forPage(getPage()).sectionContent(getSectionId());
    setResultHtml(storageFormat);
    return SUCCESS;
  }

  public String viewSource() throws Exception {
    ConversionContext context = new DefaultConversionContext(
        new PageContext(getPage()));
    String storageFormat =
        PageSection.forPage(getPage()).sectionContent(getSectionId());
    String source = Confluence.getEditRenderer().render(storageFormat, context);
    setResultHtml(source);
    return SUCCESS;
  }

  public String getResultHtml() {
    return resultHtml;
  }

  public String getSectionId() {
    return sectionId;
  }

  public String getSourceHtml() {
    return getResultHtml();
  }

  public void setResultHtml(String resultHtml) {
    this.resultHtml = resultHtml;
  }

  public void setSectionId(String sectionId) {
    this.sectionId = sectionId;
  }
}
