/*
 * Static helpers for theme pages. They check whether the current user may edit the banner, header,
 * footer and menu pages that SpaceWrapper resolves, read page settings from a page's cached
 * PageSection, and render page section macros to strings. pageSectionContentsList does the
 * rendering; the string variants join its results or fall back to rendering the whole page.
 */
package com.bravelix.architect.util;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.architect.model.BravelixPageSettings;
import com.bravelix.architect.model.PageSection;
import com.bravelix.architect.model.SpaceWrapper;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;
import com.bravelix.theme.util.MacroParser;
import com.bravelix.theme.util.ThemePress;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

public class BravelixArchitect {

	/**
	 * Gives false when no banner page resolves, so canEdit is only asked about an existing page.
	 */
	public static boolean canEditBanner(String spaceKey) {
		Page bannerPage = SpaceWrapper.get(spaceKey).getBanner();
		return bannerPage == null ? false : Confluence.canEdit(bannerPage);
	}

	public static boolean canEditSections(AbstractPage abstractPage) {
		return Confluence.canEdit(abstractPage);
	}

	/**
	 * The site menu needs space admin rights on the site home space, not edit rights on a page.
	 */
	public static boolean canEditSiteMenu() {
		return Confluence.canAdministerSpace(Confluence.getSiteHomeSpaceKey());
	}

	public static boolean canEditSpaceFooter(String spaceKey) {
		Page footerPage = SpaceWrapper.get(spaceKey).getFooter();
		return footerPage == null ? false : Confluence.canEdit(footerPage);
	}

	public static boolean canEditSpaceHeader(String spaceKey) {
		Page headerPage = SpaceWrapper.get(spaceKey).getHeader();
		return headerPage == null ? false : Confluence.canEdit(headerPage);
	}

	public static boolean canEditSpaceMenu(String spaceKey) {
		Page menuPage = SpaceWrapper.get(spaceKey).getMenu();
		return menuPage == null ? false : Confluence.canEdit(menuPage);
	}

	/**
	 * isOwnMaster and this method read the same cached PageSection. A page that is its own master
	 * uses its own settings; any other page uses its master's settings.
	 */
	public static BravelixPageSettings getBravelixPageSettings(AbstractPage abstractPage)
			throws XhtmlException {
		PageSection section = PageSection.forPageFromCache(abstractPage);
		return BravelixArchitect.isOwnMaster(abstractPage) ? section.getBravelixPageSettings()
				: section.getZenMasterSettings();
	}

	public static boolean isOwnMaster(AbstractPage abstractPage) throws XhtmlException {
		PageSection section = PageSection.forPageFromCache(abstractPage);
		return section.isOwnMaster();
	}

	/**
	 * The site menu is recognised by this exact title in the site home space; a null page gives
	 * false.
	 */
	public static boolean isSiteMenu(AbstractPage aPage) {
		return aPage != null
				&& Confluence.isSiteHomeSpace(Confluence.getSpace(aPage))
				&& aPage.getTitle().equals("Zen---menu");
	}

	public static String pageSectionContents(AbstractPage abstractPage,
			List<String> sectionNames, boolean renderWithoutSections)
			throws XhtmlException, XMLStreamException {
		// True selects section rendering; false renders the whole page through ThemePress.
		return renderWithoutSections ? BravelixArchitect.pageSectionContents(
				abstractPage, sectionNames) : ThemePress.render(abstractPage);
	}

	public static String pageSectionContents(AbstractPage abstractPage,
			List<String> sectionNames) throws XhtmlException, XMLStreamException {
		return new BravelixList(BravelixArchitect.pageSectionContentsList(
				abstractPage, sectionNames)).join();
	}

	/**
	 * With no section names, renders the center column page sections (or the
	 * whole page if it has none); otherwise renders only the named sections.
	 */
	public static List<String> pageSectionContentsList(
			AbstractPage abstractPage, List<String> sectionNames)
			throws XhtmlException, XMLStreamException {
		List<String> content = new ArrayList<String>();
		// A null list is treated like an empty one, which selects the center column case.
		if (sectionNames == null) {
			sectionNames = new ArrayList<String>();
		}
		PageSection section = PageSection.forPageFromCache(abstractPage);
		if (sectionNames.isEmpty()) {
			if (section.hasPageSectionMacros()) {
				for (MacroDefinition macro : section.centerColumnPageSectionMacros()) {
					// The parameter is set on each macro before it is rendered.
					MacroParser.setParameter(macro, "section-contents-only", "true",
							abstractPage);
					content.add(Confluence.render(macro, abstractPage));
				}
			} else {
				content.add(ThemePress.render(abstractPage));
			}
		} else {
			for (String name : sectionNames) {
				MacroDefinition macro = section.namedPageSection(name);
				// Names with no matching section are skipped. For example, ["main", "other"] with
				// only "main" present gives a one-item list.
				if (macro != null) {
					MacroParser.setParameter(macro, "section-contents-only", "true",
							abstractPage);
					// Named sections also get force-render, which the center column sections do
					// not.
					MacroParser.setParameter(macro, "force-render", "true",
							abstractPage);
					content.add(Confluence.render(macro, abstractPage));
				}
			}
		}
		return content;
	}
}
