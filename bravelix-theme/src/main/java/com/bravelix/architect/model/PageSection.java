/*
 * Reads and edits the layout of a Confluence page, where the layout is stored as zen-section
 * macros (content blocks with an id, an optional column, tab and design parameters) and one
 * optional zen-master macro (page-wide layout settings). Editing methods first call
 * ensurePageSections so the page holds at least one section, then find the target section by its
 * id parameter, clone it, change the clone and hand it to MacroParser to replace, insert or
 * remove. Several of them end with cleanUpPageSections, which unwraps a lone plain section back
 * into ordinary page content. Layout settings are parsed lazily from the zen-master macro and kept
 * in fields, and the master page is resolved in the order: the page itself, an overriding other
 * master, then the space master. The render methods take the column sections from masterFor() and
 * convert them to view HTML.
 */
package com.bravelix.architect.model;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixMap;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.util.MacroParser;
import com.bravelix.theme.util.ThemePress;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * One instance wraps one page and its lazily parsed settings; when performance optimization is on,
 * instances are shared through PageSectionCache, so the cached settings fields live beyond a
 * single caller.
 */
public class PageSection
	{
	/**
	 * Every section lookup by id (sectionMacroById) matches on this parameter, and new sections
	 * always get a fresh value from ThemePress.safeId().
	 */
	public static final String ID_PARAM = "id";
	/**
	 * A section whose column value is neither "left" nor "right", including one with no column
	 * parameter, counts as the center column in centerColumnPageSectionMacros.
	 */
	public static final String COLUMN_PARAM_KEY = "column";
	public static final String COLUMN_RIGHT = "right";
	public static final String COLUMN_LEFT = "left";
	public static final String TAB_PARAM_KEY = "tab";
	public static final String SECTION_NAME_PARAM_KEY = "section-name";
	public static final String SECTION_TITLE_PARAM_KEY = "section-title";
	public static final String SECTION_NO_PAGE_TITLE_KEY = "no-page-title";
	public static final String POSITION_PARAM_KEY = "position";
	public static final String NO_BORDER_PARAM_KEY = "border";
	public static final String NO_BACKGROUND_PARAM_KEY = "background";
	public static final String BACKGROUND_COLOR_PARAM_KEY = "background-color";
	public static final String BACKGROUND_IMAGE_PARAM_KEY = "background-image";
	public static final String BACKGROUND_POSITION_PARAM_KEY = "background-position";
	public static final String BACKGROUND_REPEAT_PARAM_KEY = "background-repeat";
	public static final String CLASS_PARAM_KEY = "class";
	public static final String CLEAR_PARAM_KEY = "clear";
	public static final String FLOAT_PARAM_KEY = "float";
	public static final String WIDTH_PARAM_KEY = "width";
	public static final String HEIGHT_PARAM_KEY = "height";
	public static final String MARGIN_PARAM_KEY = "margin";
	public static final String PADDING_PARAM_KEY = "padding";
	/**
	 * Macro names searched for in the page's storage format; the page holds at most one zen-master
	 * that this code reads, always the first found.
	 */
	public static final String ZEN_MASTER_MACRO = "zen-master";
	public static final String ZEN_SECTION_MACRO = "zen-section";
	
	/**
	 * Always builds a fresh, uncached instance whose settings are parsed again on first use.
	 */
	public static PageSection forPage(AbstractPage confluencePage)
		{
		return new PageSection(confluencePage);
		}
	
	/**
	 * With optimization off this behaves like forPage; otherwise a cache hit returns the shared
	 * instance, and a miss builds one, stores it under the page and returns it.
	 */
	public static PageSection forPageFromCache(AbstractPage confluencePage)
		{
		// only use cache if performance optimization is on
		if( !ThemePress.isPerformanceOptimized() )
			return PageSection.forPage(confluencePage);
		
		PageSection pageSection = PageSectionCache.get(confluencePage);
		if(pageSection != null)
			return pageSection;
		
		if(ThemePress.isProfilingOn())
			BravelixLog.log("Creating cache entry for " + confluencePage);
		pageSection = PageSection.forPage(confluencePage);
		PageSectionCache.set(confluencePage, pageSection);
		return pageSection;
		}
	
	/**
	 * Looks up the blog layout page by its fixed title in the given space.
	 */
	public static Page getDefaultBlogMaster(String spaceKey)
		{
		return Confluence.getPage(spaceKey,
			".bravelix.blog.layout");
		}

	/**
	 * Looks up the page layout by its fixed title; getDefaultMasterPageTitle chooses between this
	 * title and the blog one by page type.
	 */
	public static Page getDefaultMaster(String spaceKey)
		{
		return Confluence.getPage(spaceKey,
			".bravelix.layout");
		}

	/**
	 * Only stores the page; no settings are read until a getter first asks for them.
	 */
	protected PageSection(AbstractPage confluencePage)
		{
		this.setConfluencePage(confluencePage);
		}
	
	/**
	 * If the page had no sections yet, ensurePageSections wraps the whole body in one section and
	 * returns that section's new id, which then replaces the caller's id. Every design parameter
	 * on the clone is overwritten from designSettings before the clone replaces the original.
	 */
	public void applyDesignSettings(String id, SectionDesignSettings designSettings)
		throws Exception
		{
		id = ensurePageSections(id);
		MacroDefinition macro = sectionMacroById(id);
		MacroDefinition newMacro = MacroParser.clone(macro);
		MacroParser.setParameter(newMacro, SECTION_NAME_PARAM_KEY,
			designSettings.getSectionName(), getConfluencePage());
		MacroParser.setParameter(newMacro, SECTION_TITLE_PARAM_KEY,
			designSettings.getSectionTitle(), getConfluencePage());
		MacroParser.setParameter(newMacro, SECTION_NO_PAGE_TITLE_KEY,
			designSettings.getNoPageTitle(), getConfluencePage());
		MacroParser.setParameter(newMacro, NO_BACKGROUND_PARAM_KEY, 
			designSettings.getNoBackground(), getConfluencePage());
		MacroParser.setParameter(newMacro, BACKGROUND_COLOR_PARAM_KEY, 
			designSettings.getBackgroundColor(), getConfluencePage());
		MacroParser.setParameter(newMacro, BACKGROUND_IMAGE_PARAM_KEY, 
			designSettings.getBackgroundImage(), getConfluencePage());
		MacroParser.setParameter(newMacro, BACKGROUND_POSITION_PARAM_KEY, 
			designSettings.getBackgroundPosition(), getConfluencePage());
		MacroParser.setParameter(newMacro, BACKGROUND_REPEAT_PARAM_KEY, 
			designSettings.getBackgroundRepeat(), getConfluencePage());
		MacroParser.setParameter(newMacro, NO_BORDER_PARAM_KEY,
			designSettings.getNoBorder(), getConfluencePage());
		MacroParser.setParameter(newMacro, CLASS_PARAM_KEY,
			designSettings.getClasses(), getConfluencePage());
		MacroParser.setParameter(newMacro, CLEAR_PARAM_KEY,
			designSettings.getClear(), getConfluencePage());
		MacroParser.setParameter(newMacro, FLOAT_PARAM_KEY,
			designSettings.getFloat(), getConfluencePage());
		MacroParser.setParameter(newMacro, HEIGHT_PARAM_KEY,
			designSettings.getHeight(), getConfluencePage());
		MacroParser.setParameter(newMacro, WIDTH_PARAM_KEY,
			designSettings.getWidth(), getConfluencePage());
		MacroParser.setParameter(newMacro, MARGIN_PARAM_KEY,
			designSettings.getMargin(), getConfluencePage());
		MacroParser.setParameter(newMacro, PADDING_PARAM_KEY,
			designSettings.getPadding(), getConfluencePage());
		MacroParser.setParameter(newMacro, POSITION_PARAM_KEY,
			designSettings.getPosition(), getConfluencePage());
		// Runs on the clone's parameter map after every setter above, just before the clone
		// replaces the original section.
		BravelixMap.removeBlanks(newMacro.getParameters());
		MacroParser.replaceMacro(getConfluencePage(), macro, newMacro, null,
			false);
		// A section whose design values were all cleared may now hold only its id; if it is also
		// the page's only section, this unwraps it.
		cleanUpPageSections();
		}

	/**
	 * Lists the sections of this page itself, not of its master, whose column parameter does not
	 * equal left or right.
	 */
	public List<MacroDefinition> centerColumnPageSectionMacros()
			throws XhtmlException
		{
		List<MacroDefinition> centerColumnSections = new ArrayList<MacroDefinition>();
		List<MacroDefinition> sectionMacros = MacroParser.extractMacros(
			getConfluencePage(), ZEN_SECTION_MACRO);
		for (MacroDefinition sectionMacro : sectionMacros)
			if ( !MacroParser.hasParameter(sectionMacro,
				PageSection.COLUMN_PARAM_KEY, PageSection.COLUMN_LEFT)
					&& !MacroParser.hasParameter(sectionMacro,
						PageSection.COLUMN_PARAM_KEY, PageSection.COLUMN_RIGHT))
				centerColumnSections.add(sectionMacro);
		return centerColumnSections;
		}

	/**
	 * If a page has and only has a single section and it has no design params,
	 * then that layout is equivalent to not having and sections. Clean it up.
	 */
	public void cleanUpPageSections() throws Exception
		{
		// Unwrapping only happens when the page has no zen-master settings and exactly one
		// section. For example {id=a1} is replaced by its body text, while {id=a1, width=50%} has
		// two parameters and is kept.
		if (hasZenMasterMacro() == false && countPageSections() == 1)
			{
			MacroDefinition sectionMacro = MacroParser.firstMacro(
				getConfluencePage(), ZEN_SECTION_MACRO);
			if (sectionMacro.getParameters().size() > 1)
				return;
			// The section macro is replaced by its own body text, so the page goes back to plain
			// content without any section wrapper.
			MacroParser.replaceMacro(getConfluencePage(), sectionMacro,
				sectionMacro.getBodyText(), null, false, false);
			}
		}

	public int countPageSections() throws XhtmlException
		{
		return countPageSections(null);
		}

	/**
	 * The null value is passed on to MacroParser.extractMacros together with the key.
	 */
	public int countPageSections(String paramKey) throws XhtmlException
		{
		return countPageSections(paramKey, null);
		}
	
	/**
	 * Counts the sections found in this page alone; the master page is not consulted.
	 */
	public int countPageSections(String paramKey, String paramValue) throws XhtmlException
		{
		return MacroParser.extractMacros(getConfluencePage(),
			ZEN_SECTION_MACRO, paramKey, paramValue).size();
		}

	/**
	 * The copy gets a new id so that id lookups stay unambiguous, and it is inserted after the
	 * original (before=false). The new id is returned so the caller can address the copy.
	 */
	public String duplicateSection(String id) throws Exception
		{
		id = ensurePageSections(id);
		String newId = ThemePress.safeId();
		MacroDefinition macro = sectionMacroById(id);
		MacroDefinition newMacro = MacroParser.clone(macro);
		MacroParser.setParameter(newMacro, ID_PARAM, newId, getConfluencePage());
		MacroParser.insertMacro( getConfluencePage(), newMacro, macro, false );
		return newId;
		}

	public String ensurePageSections() throws Exception
		{
		return ensurePageSections(null);
		}
	
	/**
	 * If any section exists, the caller's id is returned unchanged, even when it is null.
	 * Otherwise the whole current body becomes the body of one new section, saved as a draft, and
	 * the new id is returned. For example, on a page with no sections, a call with "x" returns the
	 * generated id, because "x" could not have matched anything.
	 */
	public String ensurePageSections(String id) throws Exception
		{
		if( MacroParser.containsMacro(getConfluencePage(), ZEN_SECTION_MACRO) )
			return id;
		
		MacroBody richTextBody = new RichTextMacroBody(ThemePress
			.getBodyAsString(getConfluencePage()));
		id = ThemePress.safeId();
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(ID_PARAM, id);
		MacroDefinition newMacro = new MacroDefinition(ZEN_SECTION_MACRO,
			richTextBody, null, parameters);
		// The draft holds only the new macro, whose body is the old page body, so nothing on the
		// page is lost.
		ThemePress.createDraft(getConfluencePage(), 
			Confluence.macroAsStorage(getConfluencePage(), newMacro), null,
			false);
		return id;
		}
	
	public AbstractPage getConfluencePage()
		{
		return this.confluencePage;
		}
	
	public String getDefaultMasterPageTitle()
		{
		return (Confluence.isPage(getConfluencePage()))
			? ".bravelix.layout"
			: ".bravelix.blog.layout";
		}
	
	/**
	 * The page is its own master when isMaster holds. Otherwise, when the zen-master settings
	 * override the space master and name another title, that page is used if it exists. Failing
	 * both, the space master is returned, which can be null.
	 */
	public Page getMaster() throws XhtmlException
		{
		if (isMaster())
			return (Page) getConfluencePage();

		// If overriding space master, try to use the other master
		String masterPageTitle = getBravelixPageSettings()
			.getOtherMasterPageTitle();
		if (isOverridingSpaceMaster() && BravelixString.isSet(masterPageTitle))
			{
			Page otherMaster = Confluence.getPage(getSpace().getKey(),
				masterPageTitle);
			if (otherMaster != null)
				return otherMaster;
			}
		
		// The default case: use the space master
		return getSpaceMaster();
		}
	
	/**
	 * Blog posts take their master from the blog master space, and all other pages from the
	 * regular master space.
	 */
	public Space getMasterSpace()
		{
		return isBlog() ? getZenSpace().getBlogMasterSpace() : getZenSpace().getMasterSpace();
		}

	protected String getZenMasterVersion()
		{
		return this.zenMasterVersion;
		}
	
	public String getPageBody()
		{
		return ThemePress.getBodyAsString(getConfluencePage());
		}

	public Space getSpace()
		{
		return Confluence.getSpace(getConfluencePage());
		}
	
	/**
	 * Returns null when there is no master space. Otherwise the fixed layout title is looked up
	 * there, so a blog post searches its blog master space for ".bravelix.blog.layout".
	 */
	public Page getSpaceMaster()
		{
		return (getMasterSpace() == null) ? null : Confluence.getPage(
			getMasterSpace().getKey(), getDefaultMasterPageTitle());
		}

	/**
	 * With optimization on, the master's cache key is compared with the version stored when the
	 * settings were last read, and the settings are parsed again when it differs. Without
	 * optimization, they are read once per instance and never refreshed.
	 */
	public BravelixPageSettings getZenMasterSettings() throws XhtmlException
		{
		AbstractPage master = getMaster();
		if( ThemePress.isPerformanceOptimized() )
			{
			String masterVersion = PageSectionCache.getKey(master);
			if (zenMasterSettings == null || !getZenMasterVersion().equals(PageSectionCache.getKey(master)))
				{
				setZenMasterVersion( masterVersion );
				zenMasterSettings = readZenMacroSettings(master);
				}

			return zenMasterSettings;
			}
		
		if (this.zenMasterSettings == null)
			this.zenMasterSettings = readZenMacroSettings(master);
		return this.zenMasterSettings;
		}
	
	/**
	 * Parsed once per instance; the set* methods below change this same object, and
	 * saveZenMasterSettingsToDraft copies its parameters back onto the page.
	 */
	public BravelixPageSettings getBravelixPageSettings() throws XhtmlException
		{
		if (this.bravelixPageSettings == null)
			this.bravelixPageSettings = readZenMacroSettings(getConfluencePage());
		return this.bravelixPageSettings;
		}
	
	public BravelixSpace getZenSpace()
		{
		return BravelixSpace.get(this.getSpace());
		}
	
	public boolean hasConfluencePage()
		{
		return getConfluencePage() != null;
		}
	
	/**
	 * Side columns are looked up on masterFor(), so they come from whichever page supplies the
	 * layout, not necessarily this one.
	 */
	public boolean hasLeftColumnContents() throws XhtmlException
		{
		return MacroParser.hasMacro(masterFor(), ZEN_SECTION_MACRO,
			COLUMN_PARAM_KEY, COLUMN_LEFT);
		}
	
	public boolean hasRightColumnContents() throws XhtmlException
		{
		return MacroParser.hasMacro(masterFor(), ZEN_SECTION_MACRO,
			COLUMN_PARAM_KEY, COLUMN_RIGHT);
		}
	
	public boolean hasZenMasterMacro() throws XhtmlException
		{
		return getBravelixPageSettings().getHasZenMasterMacro();
		}

	public boolean hasPageSectionMacros() throws XhtmlException
		{
		return hasPageSectionMacros(null);
		}
	
	public boolean hasPageSectionMacros(String paramKey) throws XhtmlException
		{
		return hasPageSectionMacros(paramKey, null);
		}
	
	/**
	 * Searches only this page, optionally filtered by a parameter key and value, and logs the
	 * lookup when profiling is on.
	 */
	public boolean hasPageSectionMacros(String paramKey, String paramValue)
		throws XhtmlException
		{
		if(ThemePress.isProfilingOn())
			BravelixLog.log("looking for section macros on "
					+ getConfluencePage());
		return MacroParser.hasMacro(getConfluencePage(), ZEN_SECTION_MACRO, paramKey, paramValue);
		}
	
	/**
	 * The new section is empty and copies the existing section's column, so it lands in the same
	 * side column; the tab is set only when given. The before flag selects which side of the
	 * existing section it goes.
	 */
	public String insertSection(String id, boolean before, String tab)
		throws Exception
		{
		id = ensurePageSections(id);
		String newId = ThemePress.safeId();
		MacroDefinition existingMacro = sectionMacroById(id);
		MacroDefinition newMacro = new MacroDefinition();
		newMacro.setName(ZEN_SECTION_MACRO);
		Map<String, String> map = new HashMap<String, String>();
		map.put(ID_PARAM, newId);
		String column = MacroParser.getStringParameter(existingMacro,
			COLUMN_PARAM_KEY);
		if (BravelixString.isSet(column))
			map.put(COLUMN_PARAM_KEY, column);
		if (BravelixString.isSet(tab))
			map.put(TAB_PARAM_KEY, tab);
		MacroParser.setParameters(newMacro, map, getConfluencePage());
		newMacro.setBody(new RichTextMacroBody(""));
		MacroParser.insertMacro(getConfluencePage(), newMacro, existingMacro,
			before);
		return newId;
		}

	public boolean isBannerPage()
		{
		return hasConfluencePage()
			&& getConfluencePage().getTitle().equalsIgnoreCase(
			".bravelix.banner");
		}
	
	public boolean isBlog()
		{
		return Confluence.isBlog(getConfluencePage());
		}
	
	public boolean isFooterPage()
		{
		return hasConfluencePage()
			&& getConfluencePage().getTitle().equalsIgnoreCase(
				".bravelix.footer");
		}
	
	public boolean isHeaderPage()
		{
		return hasConfluencePage()
			&& getConfluencePage().getTitle().equalsIgnoreCase(
			".bravelix.header");
		}
	
	/**
	 * Titles starting with ".zen." are master pages, except those starting with ".zen..", which
	 * isSpaceContent claims. For example ".zen.layout" is a master but ".zen..notes" is not.
	 */
	public boolean isMaster()
		{
		return hasConfluencePage()
			&& BravelixString.isSet(getConfluencePage().getTitle())
			&& getConfluencePage().getTitle().startsWith(".zen.")
			&& !isSpaceContent();
		}
	
	public boolean isMenuPage()
		{
		return hasConfluencePage()
			&& getConfluencePage().getTitle().equalsIgnoreCase(
			".bravelix.menu");
		}

	/**
	 * True only when the page has its own zen-master macro and that macro carries a "master"
	 * parameter.
	 */
	public boolean isOverridingSpaceMaster() throws XhtmlException
		{
		return hasZenMasterMacro()
			&& getBravelixPageSettings().hasParameter(
				"master");
		}
	
	/**
	 * Overriding without naming another page means the page supplies its own layout, so
	 * masterFor() returns the page itself.
	 */
	public boolean isOwnMaster() throws XhtmlException
		{
		return isOverridingSpaceMaster() && !isUsingOtherPageAsMaster();
		}
	
	public boolean isSpaceContent()
		{
		return hasConfluencePage()
			&& getConfluencePage().getTitle().startsWith(".zen..");
		}
	
	/**
	 * True for any of the four fixed layout titles: banner, footer, header or menu.
	 */
	public boolean isSpaceLayout()
		{
		return isBannerPage() || isFooterPage() || isHeaderPage()
			|| isMenuPage();
		}

	public boolean isSpaceMasterAvailable() throws XhtmlException
		{
		return getSpaceMaster() != null;
		}
	
	public boolean isUsingOtherPageAsMaster() throws XhtmlException
		{
		return getBravelixPageSettings().isUsingOtherPageAsMaster();
		}

	/**
	 * When the flag is set, the page's published version, fetched from the draft handler, is
	 * parsed for sections; otherwise the check falls back to hasPageSectionMacros.
	 */
	public boolean hasPageSections(boolean useAdhocPublicVersion)
		throws XhtmlException
		{
		return useAdhocPublicVersion
				? !MacroParser.extractMacrosFromStorageFormat(
					getConfluencePage(),
					ThemePress.getDraftHandler(getConfluencePage()).getPublishedVersion(getConfluencePage()).getBodyAsString(),
					ZEN_SECTION_MACRO).isEmpty() : hasPageSectionMacros();
		}	
	
	/**
	 * Chooses the page whose sections give the layout; every column lookup and rendering goes
	 * through this choice.
	 */
	public AbstractPage masterFor() throws XhtmlException
		{
		return (isOwnMaster()) ? getConfluencePage() : getMaster();
		}
	
	/**
	 * The moved section is rebuilt with the new column and tab; an empty column or tab removes
	 * that parameter. The new position is chosen as follows. If the destination section exists,
	 * the section goes beside it using the caller's before flag. Otherwise, for the center it goes
	 * after the last section that has no column, or before the first section if none has a blank
	 * column. For left it goes after the last left section, else after the last center section,
	 * else before the first right section. For any other column it goes after the last section on
	 * the page.
	 */
	public void moveSection( String id, String column, String destinationId,
			String tab, boolean before ) throws Exception
		{
		id = ensurePageSections(id);
		MacroDefinition existingMacro = sectionMacroById(id);
		if (existingMacro == null)
			return;
		
		MacroDefinition macro = MacroParser.clone(existingMacro);
		// The original is removed before any anchor is searched for, so the later searches see the
		// page without it and cannot pick the moved section as its own anchor.
		MacroParser.removeMacro(getConfluencePage(), existingMacro);
		if (BravelixString.isSet(column))
			MacroParser.setParameter(macro, COLUMN_PARAM_KEY, column, getConfluencePage());
		else
			MacroParser.removeParameter(macro, COLUMN_PARAM_KEY);
		if (BravelixString.isSet(tab))
			MacroParser.setParameter(macro, TAB_PARAM_KEY, tab, getConfluencePage());
		else
			MacroParser.removeParameter(macro, TAB_PARAM_KEY);
		MacroDefinition relativeMacro = null;
		if (BravelixString.isSet(destinationId))
			{
			relativeMacro = sectionMacroById(destinationId);
			}
		if (relativeMacro == null)
			{
			// Any fallback placement starts as "after", and only the "first section" fallbacks
			// switch it to "before".
			before = false;
			if (!BravelixString.isSet(column))
				{
				for (MacroDefinition relMacro : MacroParser.extractMacros(getConfluencePage(), ZEN_SECTION_MACRO))
					if (!BravelixString.isSet(MacroParser.getStringParameter(relMacro, COLUMN_PARAM_KEY)))
						relativeMacro = relMacro;
				if (relativeMacro == null)
					{
					before = true;
					relativeMacro = MacroParser.firstMacro(getConfluencePage(), ZEN_SECTION_MACRO);
					}
				}
			else if (COLUMN_LEFT.equals(column))
				{
				relativeMacro = MacroParser.lastMacro(getConfluencePage(), ZEN_SECTION_MACRO, COLUMN_PARAM_KEY, COLUMN_LEFT);
				if (relativeMacro == null)
					{
					for (MacroDefinition relMacro : MacroParser.extractMacros(getConfluencePage(), ZEN_SECTION_MACRO))
						if (!BravelixString.isSet(MacroParser.getStringParameter(relMacro, COLUMN_PARAM_KEY)))
							relativeMacro = relMacro;
					}
				if (relativeMacro == null)
					{
					before = true;
					relativeMacro = MacroParser.firstMacro(getConfluencePage(), ZEN_SECTION_MACRO, COLUMN_PARAM_KEY, COLUMN_RIGHT);
					}
				}
			else
				relativeMacro = MacroParser.lastMacro(getConfluencePage(), ZEN_SECTION_MACRO);
			}
		// If no anchor exists at all, for example because the moved section was the only one, the
		// section's storage format is prepended to the page body and saved as a draft.
		if (relativeMacro != null)
			MacroParser.insertMacro(getConfluencePage(), macro, relativeMacro, before);
		else
			{
			String content = Confluence.macroAsStorage(getConfluencePage(), macro) + this.getPageBody();
			ThemePress.createDraft(getConfluencePage(), content, null, false);
			}
		}

	/**
	 * Returns the first section whose section-name equals name, or whatever firstMacro gives when
	 * nothing matches.
	 */
	public MacroDefinition namedPageSection(String name) throws XhtmlException
		{
		return MacroParser.firstMacro(getConfluencePage(), ZEN_SECTION_MACRO,
			SECTION_NAME_PARAM_KEY, name);
		}

	/**
	 * Returns an empty string when no section has the name, whereas
	 * sectionContent(MacroDefinition) returns null in that case.
	 */
	public String namedPageSectionContent(String name) throws XhtmlException
		{
		MacroDefinition namedSection = namedPageSection(name);
		return (namedSection == null) ? "" : namedSection.getBodyText();
		}

	/*
	 * Gets a BravelixPageSettings instance from a Confluence page. This
	 * method will return a BravelixPageSettings instance even if there are error conditions. 
	 * It will not throw an exception, but it will write an error log.
	 * 
	 * 	* Case 1: everything is normal, just read the macros from page and return BravelixPageSettings
	 *  * Case 2: detected that the page is running old Confluence code. In that case, read the string
	 *            parameters.
	 *  * Case 3: some data on page just isn't loading, log the error, return empty settings
	 */
	protected BravelixPageSettings readZenMacroSettings(AbstractPage page)
		{
		try
			{
			if(ThemePress.isProfilingOn())
				BravelixLog.log("Looking for the zen-master on " + page);
			MacroDefinition zenMacro = MacroParser.firstMacro(page, ZEN_MASTER_MACRO);
			if (zenMacro == null)
				return new BravelixPageSettings(null, false);
			
			// The typed form also keeps the macro's storage version, which
			// saveZenMasterSettingsToDraft reuses when it has to rebuild a zen-master macro.
			if (MacroParser.useTypedParameters())
				return new BravelixPageSettings(zenMacro.getParameters(),
					zenMacro.getTypedParameters(), 
					zenMacro.getStorageVersion(),
					true);
			
			return new BravelixPageSettings(zenMacro.getParameters(), true); // case 2
			}
		catch(XhtmlException ex)
			{
			BravelixLog.logError("Failed to parse macros on page "
				+ Confluence.getSpaceKey(page) + ":" + page.getTitle(), ex); // case 3
			return new BravelixPageSettings(null, false);
			}
		}

	/**
	 * Unlike the other editors, this does not call ensurePageSections first. The cleanup
	 * afterwards can unwrap the one section left if it holds no design parameters.
	 */
	public void removeSection(String id) throws Exception
		{
		MacroDefinition macro = sectionMacroById(id);
		MacroParser.removeMacro(getConfluencePage(), macro);
		cleanUpPageSections();
		}
	
	/**
	 * Collects masterFor()'s sections for the given column, flags each with force-render, and adds
	 * from-master when the layout comes from another page. All of them are joined into one
	 * storage-format string, which is converted to view HTML in a single call. The two phases are
	 * timed separately.
	 */
	public String renderColumn( String column, boolean useDraft ) throws XhtmlException, XMLStreamException
		{
		Calendar markerDate = ThemePress.startTimestamp("Rendering storage format: " + column);
		
		StringBuilder storageFormat = new StringBuilder();
		List<MacroDefinition> sectionMacros = MacroParser.extractMacros(
				masterFor(), ZEN_SECTION_MACRO, COLUMN_PARAM_KEY, column, useDraft);
		for (MacroDefinition macro : sectionMacros)
			{
			MacroParser.setParameter(macro, "force-render", "true", getConfluencePage());
			if (masterFor() != getConfluencePage())
				MacroParser.setParameter(macro, "from-master", "from-master", getConfluencePage());
			storageFormat.append(Confluence.macroToStorageFormat(macro, getConfluencePage()));
			}
			
		ThemePress.stopTimestamp("Rendering storage format: " + column, markerDate);
		markerDate = ThemePress.startTimestamp("Rendering screen view: " + column);
		
		String screenView = Confluence.storageFormatToView(storageFormat.toString(), getConfluencePage());
	
		ThemePress.stopTimestamp("Rendering screen view: " + column, markerDate);
		return screenView;
		}
	
	/**
	 * Returns an empty string when there is no master or the page is its own master. Otherwise the
	 * master's sections at this position are rendered one at a time with Confluence.render and
	 * joined, and any section that has a column parameter is skipped.
	 */
	public String renderMainColumnExtras( String position )
		throws XhtmlException, XMLStreamException
		{
		AbstractPage master = masterFor();
		if( master == null || master == getConfluencePage() )
			return "";
		
		StringBuilder storageFormat = new StringBuilder();
		List<MacroDefinition> sectionMacros = MacroParser
			.extractMacros(masterFor(), ZEN_SECTION_MACRO, POSITION_PARAM_KEY, position);
		for( MacroDefinition macro : sectionMacros )
			{
			// exclude side columns from this rendering
			if(BravelixString.isSet(MacroParser
				.getStringParameter(macro, COLUMN_PARAM_KEY)))
				continue;
			MacroParser.setParameter(macro, "from-master", "from-master", getConfluencePage());
			storageFormat.append(Confluence.render(macro, getConfluencePage()));
			}
			
		return storageFormat.toString();
		}
	
	/**
	 * The page's current settings are written into a zen-master macro, which is placed after the
	 * last section. An existing macro is cloned, overwritten and removed first. Otherwise a new
	 * macro is built, with typed parameters where MacroParser supports them and string parameters
	 * only where it does not.
	 */
	public void saveZenMasterSettingsToDraft() throws Exception
		{
		// A new HashMap is built so that the macro being assembled does not share the settings
		// object's map.
		Map<String, String> zenMacroSettings = new HashMap<String, String>(getBravelixPageSettings().getParameters());
		String storageVersion = getBravelixPageSettings().getStorageVersion();
		
		MacroDefinition zenMacro = null;
		MacroDefinition oldZenMaster = MacroParser.firstMacro(getConfluencePage(),
			ZEN_MASTER_MACRO);
		if (oldZenMaster != null)
			{
			zenMacro = MacroParser.clone(oldZenMaster);
			MacroParser.setParameters(zenMacro, zenMacroSettings, getConfluencePage());
			MacroParser.removeMacro(getConfluencePage(), oldZenMaster);
			}
		else if (MacroParser.useTypedParameters())
			{
			// Convert saved settings from strings to typed parameters
			Map<String, Object> typedParameters = Confluence
				.getMacroParameterTypeParser()
				.parseMacroParameters(ZEN_MASTER_MACRO,
					zenMacroSettings,
					Confluence.getConversionContext(getConfluencePage()));
			zenMacro = new MacroDefinition(ZEN_MASTER_MACRO,
				null,
				zenMacroSettings,
				typedParameters,
				storageVersion);
			}
		else
			zenMacro = new MacroDefinition(ZEN_MASTER_MACRO, null, null, zenMacroSettings);
		
		// Sections are ensured first so that lastMacro has an anchor to insert the zen-master
		// after.
		ensurePageSections();
		MacroDefinition lastMacro = MacroParser.lastMacro(getConfluencePage(), ZEN_SECTION_MACRO);
		MacroParser.insertMacro(getConfluencePage(), zenMacro, lastMacro, false);
		cleanUpPageSections();
		}
	
	/**
	 * On a page with no sections the whole body is returned and the id is ignored; otherwise the
	 * matching section's body is returned, or null if no section has that id.
	 */
	public String sectionContent( String id ) throws XhtmlException
		{
		if( !hasPageSectionMacros() )
			return ThemePress.getBodyAsString(getConfluencePage());
		
		return sectionContent(sectionMacroById(id));
		}

	public String sectionContent(MacroDefinition macro) throws XhtmlException
		{
		return (macro == null) ? null : macro.getBodyText();
		}

	public String sectionId(MacroDefinition macro)
		{
		return MacroParser.getStringParameter(macro, ID_PARAM);	
		}

	public MacroDefinition sectionMacroById(String id) throws XhtmlException
		{
		return MacroParser.firstMacro(getConfluencePage(),
			ZEN_SECTION_MACRO, ID_PARAM, id);
		}
	
	/**
	 * This and the two column setters below change only the cached settings object; the page
	 * itself changes when saveZenMasterSettingsToDraft runs.
	 */
	public void setCanvasWidth(int widthInPixels) throws XhtmlException
		{
		getBravelixPageSettings().setCanvasWidth(widthInPixels);
		}

	public void setColumnWidthLeft(float left) throws XhtmlException
		{
		getBravelixPageSettings().setColumnWidthLeft(left);
		}

	public void setColumnWidthRight(float right) throws XhtmlException
		{
		getBravelixPageSettings().setColumnWidthRight(right);
		}
	
	protected void setConfluencePage(AbstractPage confluencePage)
		{
		this.confluencePage = confluencePage;
		}
	
	/**
	 * Stores the given title as the master page title in the cached settings.
	 */
	public void setMaster(String horizontalMasterPageTitle)
		throws XhtmlException
		{
		getBravelixPageSettings().setMasterPageTitle(horizontalMasterPageTitle);
		}
	
	/**
	 * Stores an empty master title through setMaster.
	 */
	public void setOwnMaster() throws XhtmlException
		{
		setMaster("");
		}

	protected void setZenMasterVersion(String zenMasterVersion)
		{
		this.zenMasterVersion = zenMasterVersion;
		}
	
	/**
	 * Without sections the whole content replaces the page body as a draft and the id is unused.
	 * With sections, only the matching section's body is swapped, and the version comment and the
	 * notify flag are passed on to MacroParser.replaceMacro.
	 */
	public void updateSection( String id, String xhtmlContent,
			String versionComment, boolean notifyWatchers) throws Exception
		{
		if( !hasPageSectionMacros() )
			// If no sections yet, write the content straight to the page draft
			ThemePress.createDraft(getConfluencePage(), xhtmlContent,
				versionComment, notifyWatchers);
		else
			{
		    MacroDefinition macro = sectionMacroById(id);
		    MacroDefinition newMacro = MacroParser.clone(macro);
		    newMacro.setBody(new RichTextMacroBody(xhtmlContent));
			MacroParser.replaceMacro(getConfluencePage(), macro,
					newMacro, versionComment, notifyWatchers);
		    }
		}
	
	protected AbstractPage confluencePage; 
	protected BravelixPage bravelixPage;
	/**
	 * Settings of the page returned by getMaster, as read by getZenMasterSettings.
	 */
	protected BravelixPageSettings zenMasterSettings; // cached parsed zen-master settings from horizontal master of this page
	protected BravelixPageSettings bravelixPageSettings; // parsed zen-master settings from this page
	/**
	 * Cache key of the master at the time zenMasterSettings was last read, compared against the
	 * current key when optimization is on.
	 */
	protected String zenMasterVersion;
	}
