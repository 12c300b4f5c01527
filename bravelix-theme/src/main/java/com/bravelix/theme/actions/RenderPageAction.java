/*
 * Returns rendered content for the current page: its excerpt from ThemePress when renderExcerpt is
 * set, otherwise section contents from BravelixArchitect, optionally limited to one named section.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.actions.AbstractPageAwareAction;
import com.bravelix.architect.util.BravelixArchitect;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.util.ThemePress;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

@SuppressWarnings("serial")
public class RenderPageAction extends AbstractPageAwareAction
	{
	protected boolean renderSections;
	protected boolean renderExcerpt;
	protected String renderSectionName;

	public String getResult() throws XMLStreamException, XhtmlException
		{
		List<String> sectionNames = new ArrayList<String>();
		// The list holds at most one name; it stays empty when no section name is set.
		if (BravelixString.isSet(getRenderSectionName()))
			{
			sectionNames.add(getRenderSectionName());
			}

		// renderExcerpt wins over the section options, and the third argument is the negation of
		// renderSections; e.g. renderSections false and name intro give pageSectionContents(page,
		// [intro], true).
		return isRenderExcerpt() ? ThemePress.getExcerpt(getPage())
				: BravelixArchitect.pageSectionContents(getPage(), sectionNames,
					!isRenderSections());
		}

	public boolean isRenderSections()
		{
		return renderSections;
		}

	public void setRenderSections(boolean renderSections)
		{
		this.renderSections = renderSections;
		}

	public boolean isRenderExcerpt()
		{
		return renderExcerpt;
		}

	public void setRenderExcerpt(boolean renderExcerpt)
		{
		this.renderExcerpt = renderExcerpt;
		}

	public String getRenderSectionName()
		{
		return renderSectionName;
		}

	public void setRenderSectionName(String renderSectionName)
		{
		this.renderSectionName = renderSectionName;
		}
	}
