/*
 * Answers permission questions for theme-managed pages and assembles the rendered contents of a
 * page's sections. The banner, footer, header and menu checks look up that page for the space and
 * require both that it exists and that the current user can edit it. The settings, master and
 * content methods all obtain the page's PageSection through PageSection.forPageFromCache.
 * pageSectionContentsList renders either the center-column section macros, the named section
 * macros or the whole page, and the pageSectionContents overloads build on its result.
 */
package com.bravelix.architect.util;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.architect.model.BravelixPageSettings;
import com.bravelix.architect.model.BravelixSpace;
import com.bravelix.architect.model.PageSection;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;
import com.bravelix.theme.util.MacroParser;
import com.bravelix.theme.util.ThemePress;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

public class BravelixArchitect {
	
	public static boolean canEditBanner(String spaceKey) {
		Page banner = BravelixSpace.get(spaceKey).getBanner();
		return banner != null && Confluence.canEdit(banner);
	}

	public static boolean canEditSections(AbstractPage page) {
		return Confluence.canEdit(page);
	}
	
	public static boolean canEditSiteMenu() {
		return Confluence.canAdministerSpace(
			Confluence.getSiteHomeSpaceKey());
	}

	public static boolean canEditSpaceFooter(String spaceKey) {
		Page footer = BravelixSpace.get(spaceKey).getFooter();
		return footer != null && Confluence.canEdit(footer);
	}

	public static boolean canEditSpaceHeader(String spaceKey) {
		Page header = BravelixSpace.get(spaceKey).getHeader();
		return header != null && Confluence.canEdit(header);
	}
	
	public static boolean canEditSpaceMenu(String spaceKey) {
		Page menu = BravelixSpace.get(spaceKey).getMenu();
		return menu != null && Confluence.canEdit(menu);
	}
	
	public static BravelixPageSettings getBravelixPageSettings(AbstractPage abstractPage) 
		throws XhtmlException {
		
		PageSection pageSection = PageSection.forPageFromCache(abstractPage);
		// When the page is not its own master, the master's settings are returned instead of the
		// page's own.
		return isOwnMaster(abstractPage) ? pageSection.getBravelixPageSettings() : pageSection.getZenMasterSettings();
	}
	
	public static boolean isOwnMaster(AbstractPage abstractPage)
		throws XhtmlException {
		
		return PageSection.forPageFromCache(abstractPage).isOwnMaster();
	}

	/**
	 * A null page returns false before any space lookup; otherwise the page must be in the site
	 * home space and titled exactly "Zen---menu".
	 */
	public static boolean isSiteMenu(AbstractPage page) {
		return 
			page != null &&
			Confluence.isSiteHomeSpace(Confluence.getSpace(page)) &&
			page.getTitle().equals("Zen---menu");
	}

	/**
	 * With contentOnly false the names are ignored and the whole page is rendered as a single
	 * string.
	 */
	public static String pageSectionContents(AbstractPage page, List<String> names, boolean contentOnly)
		throws XhtmlException, XMLStreamException {
		
		return contentOnly ? pageSectionContents(page, names) : ThemePress.render(page);
	}
	
	public static String pageSectionContents(AbstractPage page, List<String> names)
		throws XhtmlException, XMLStreamException {
		
		return (new BravelixList(pageSectionContentsList(page, names))).join();
	}

	public static List<String> pageSectionContentsList(AbstractPage page, List<String> names)
		throws XhtmlException, XMLStreamException {
		
		List<String> contents = new ArrayList<String>();
		// A null list is treated the same as an empty one.
		if (names == null) {
			names = new ArrayList<String>();
		}
		PageSection pageSection = PageSection.forPageFromCache(page);
		// With no names, every center-column section macro is rendered content-only, or the whole
		// page when it has no section macros at all.
		if (names.isEmpty()) {
			if (pageSection.hasPageSectionMacros()) {
				for (MacroDefinition pageSectionMacro : pageSection.centerColumnPageSectionMacros()) {
					MacroParser.setParameter(pageSectionMacro,
						"section-contents-only", "true", page);
					contents.add(Confluence.render(pageSectionMacro, page));
				}
			} else {
				contents.add(ThemePress.render(page));
			}
		} else {
			// With names, each matching section is rendered content-only and forced; the results
			// follow the order of names.
			for (String name : names) {
				MacroDefinition pageSectionMacro = pageSection.namedPageSection(name);
				// Names with no matching section are skipped silently, so the list can be shorter
				// than names or even empty.
				if (pageSectionMacro != null) {
					MacroParser.setParameter(pageSectionMacro,
						"section-contents-only", "true", page);
					MacroParser.setParameter(pageSectionMacro,
						"force-render", "true", page);
					contents.add(Confluence.render(pageSectionMacro, page));
				}			
			}
		}
		return contents;
	}

}
