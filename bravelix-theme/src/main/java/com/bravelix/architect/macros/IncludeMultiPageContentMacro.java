/*
 * Gathers the pages of a space that carry given labels and can cut them to the first max pages
 * after a create-date sort. It renders each page's chosen sections through
 * BravelixArchitect.pageSectionContents and passes the list of rendered strings to a Velocity
 * template as renderedPages. Each bad input (unknown space, no labels, no known labels,
 * non-integer max) stops execution with a MacroExecutionException before any page is rendered.
 */
package com.bravelix.architect.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.bravelix.architect.util.BravelixArchitect;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.confluence.CreateDateSortOrder;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Include content from all pages of a space that carry the given labels.
 * Alternately, include just specific sections from those pages.
 */
public class IncludeMultiPageContentMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME = "bravelix-architect/templates/include-multi-page-content.vm";

	public static final String SPACE_KEY = "spacekey";

	public static final String LABELS = "labels";

	public static final String MATCH_LABELS = "match-labels";

	public static final String RENDER_WITHOUT_SECTIONS = "render-without-sections";

	public static final String SECTION_NAMES = "section-names";

	public static final String MAX_PAGES = "max";

	/* (non-Javadoc)
	 * @see com.atlassian.confluence.macro.Macro#execute(java.util.Map,
	 * java.lang.String, com.atlassian.confluence.content.render.xhtml.ConversionContext)
	 */
	@Override
	public synchronized String execute(Map parameters, String bodyText,
		ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, bodyText, conversionContext);
		String keyOrName = stringValue(SPACE_KEY);

		// An unknown space is rejected up front so the label search never runs against it.
		if (!Confluence.isSpace(keyOrName)) {
			throw new MacroExecutionException("Specified space key '"
				+ stringValue(SPACE_KEY) + "' does not exist.");
		}
		// With match-labels on, the hosting page's own labels replace the labels parameter, so
		// pages that share its labels are pulled in.
		List<String> labelNames =
				booleanValue(MATCH_LABELS) ? Confluence.getLabelNames(getPage())
						: listValue(LABELS);

		if (labelNames.isEmpty()) {
			throw new MacroExecutionException("No page labels specified.");
		}
		List<Label> labels = Confluence.getLabelManager().getLabels(labelNames);
		// An empty result means none of the given names matched an existing label.
		if (labels.isEmpty()) {
			throw new MacroExecutionException("None of the specified labels exist.");
		}

		// Generate list of all pages that match the space and labels specifications.
		Page pageToRender = null;
		List<Page> pages = new ArrayList<Page>();
		for (Object object : Confluence.searchPagesByLabel(stringValue(SPACE_KEY),
			labels)) {
			// Search results can hold content other than pages. Only pages are kept, minus deleted
			// ones and the page hosting the macro (compared by reference), which would otherwise
			// include itself.
			if (object instanceof Page) {
				Page page = (Page) object;
				if ((!page.isDeleted()) && (getPage() != page)) {
					pages.add(page);
				}
			}
		}

		// Example: max=abc fails here, while an absent max skips both this check and the trimming
		// below.
		if (hasStringValue(MAX_PAGES) && !isInteger(stringValue(MAX_PAGES))) {
			throw new MacroExecutionException("Invalid max page length value specified: '"
				+ stringValue(MAX_PAGES) + "'");
		}

		int maxPages = integerValue(MAX_PAGES);
		// Example: max=3 with five matching pages sorts them by create date and keeps the first
		// three. A value of 0 or below leaves the full list unsorted.
		if (hasStringValue(MAX_PAGES) && maxPages > 0) {
			// Sort by create date.
			Collections.sort(pages, new CreateDateSortOrder(true));
			if (pages.size() > maxPages) {
				pages = pages.subList(0, maxPages);
			}
		}

		// Process each page, rendering it to html and adding it to the list of
		// result htmls.
		List<String> renderedPages = new ArrayList<String>();
		try {
			for (Page page : pages) {
				// Remember the page being rendered so the failure message can name it.
				pageToRender = page;
				String renderedContent =
						BravelixArchitect.pageSectionContents(page,
							listValue(SECTION_NAMES), booleanValue(RENDER_WITHOUT_SECTIONS));
				renderedPages.add(renderedContent);
			}
		} catch (Exception ex) {
			// A failure on one page aborts the whole macro rather than skipping that page.
			throw new MacroExecutionException("Failed to render page section contents: "
				+ pageToRender, ex);
		}

		// Add the results list to the context for presenting in template.
		velocityContextAdd("renderedPages", renderedPages);
		return renderTemplate(TEMPLATE_NAME);
	}

	/* (non-Javadoc)
	 * @see com.atlassian.confluence.macro.Macro#getOutputType()
	 */
	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
