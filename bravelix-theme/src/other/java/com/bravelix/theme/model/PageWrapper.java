/*
 * Models the nesting of layout macros on one Confluence page or blog post: content-layer macros
 * hold content-column macros, which hold content-block macros, and an optional content-layout
 * macro carries page-wide visibility flags. Read methods find macros by name and id, either in the
 * saved page or in a given storage-format string. Edit methods compose, clone or duplicate macros,
 * then write the page back through MacroParser or ThemePress. An id of "0" is resolved by the
 * ensure methods, which may first wrap the whole existing body in a new layer. Only the page id,
 * the layout macro and a lazily loaded layer list are kept, and the page itself is fetched again
 * on every access.
 */
package com.bravelix.theme.model;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.theme.util.MacroParser;
import com.bravelix.theme.util.ThemePress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * 
 * PageWrapper is a model of where all the bravelix layout macros are on a page.
 * It also facilitates performing operations like adding/removing layers,
 * columns, and blocks.
 * 
 */
public class PageWrapper {

	/**
	 * Element macro names; composePageElement searches for "content-" plus the element type, which
	 * yields these keys for "block", "column" and "layer".
	 */
	public static final String LAYOUT_MACRO_KEY = "content-layout";
	public static final String LAYER_MACRO_KEY = "content-layer";
	public static final String COLUMN_MACRO_KEY = "content-column";
	public static final String BLOCK_MACRO_KEY = "content-block";
	public static final String OVERRIDES_DEFAULT_PARAM = "override-default";

	/**
	 * Boolean parameters of the layout macro, read by the getHide getters and written together by
	 * setLayoutHideOptions.
	 */
	public static final String HIDE_BREADCRUMBS = "hide-breadcrumbs";
	public static final String HIDE_PAGE_TITLE = "hide-page-title";
	public static final String HIDE_PAGE_METADATA = "hide-page-metadata";
	public static final String HIDE_LIKES_AND_LABELS = "hide-likes-and-labels";
	public static final String HIDE_COMMENTS = "hide-comments";

	/**
	 * Every lookup by id matches on this parameter; the ensure methods treat the value "0" as a
	 * placeholder rather than a real id.
	 */
	public static final String ID_PARAM = "id";
	public static final String POSITION_PARAM = "position";
	public static final String POSITION_TOP = "top";
	public static final String POSITION_MERGE = "merge";
	public static final String POSITION_BOTTOM = "bottom";
	public static final String WIDTH_PARAM = "width";
	public static final String ALTERNATE_STYLE = "alternate-style";
	public static final String ARCHITECT_PAGE = "architect-page";
	public static final String MAIN_COLUMN_PARAM = "main-column";

	/**
	 * Only the id is held, so each getConfluencePage call fetches the page again and sees its
	 * current saved content.
	 */
	protected long pageId;
	/**
	 * The first content-layout macro found by initializeFromPage, or null when the page has none;
	 * hasLayoutMacro and every getHide getter depend on it.
	 */
	protected MacroDefinition layoutMacro;
	/**
	 * Null until getLayerMacros first loads it; edits made through this class leave it unchanged,
	 * so hasLayerMacros reports the layers seen at that first load unless setLayerMacros replaces
	 * the list.
	 */
	protected List<MacroDefinition> layerMacros;

	/**
	 * Keeps only the id and reads the layout macro from the page at once.
	 */
	protected PageWrapper(AbstractPage confluencePage) {
		setConfluencePage(confluencePage.getId());
	}

	/**
	 * Resolves the id string to a page or blog post and delegates to the page constructor.
	 */
	protected PageWrapper(String pageIdAsString) {
		this(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	/**
	 * Instances come from PageWrapperCache keyed by the page id string; on a cache failure the
	 * error is logged and null is returned, so callers must handle null.
	 */
	public static PageWrapper get(AbstractPage confluencePage) {
		try {
			return PageWrapperCache.getPageWrapper(confluencePage
					.getIdAsString());
		} catch (ExecutionException ex) {
			BravelixLog.logError(
					"Couldn't retrieve Page Wrapper object from cache.", ex);
			return null;
		}
	}

	/**
	 * Composes a block from the default template, inserts it next to the given block, and returns
	 * the new block's id so the caller can address it.
	 */
	public String addBlock(String relativeToBlockId, boolean before)
			throws Exception {
		MacroDefinition newBlock = composeBlock();
		addBlock(newBlock, relativeToBlockId, before);
		return MacroParser.getStringParameter(newBlock, ID_PARAM);
	}

	public void addBlock(MacroDefinition newBlock, String relativeToBlockId,
			boolean before) throws Exception {
		// A "0" id resolves to the first block on the page, creating a layer around the existing
		// body when the page has none.
		relativeToBlockId = ensureBlock(relativeToBlockId);
		MacroDefinition relativeToBlock = block(relativeToBlockId);

		// Reached when the id is not found and no layers were seen at load: the body is wrapped in
		// a layer and the block holding the old body becomes the anchor.
		if (relativeToBlock == null && !hasLayerMacros()) {
			ensureLayer();
			relativeToBlock = blocks().get(0);
		}

		if (relativeToBlock == null) {
			throw new Exception("Couldn't find block: " + relativeToBlockId
					+ " on page " + getConfluencePage());
		}

		// before selects whether the new block goes ahead of the anchor or after it.
		MacroParser.insertMacro(getConfluencePage(), newBlock, relativeToBlock,
				before);
	}

	/**
	 * Appends a new block at the end of the column by cloning the column, extending the clone's
	 * body, and swapping the clone in for the original macro.
	 */
	public String addBlockToColumn(String columnId) throws Exception {
		columnId = ensureColumn(columnId);
		MacroDefinition column = column(columnId);
		if (column == null) {
			throw new Exception("Couldn't find column: " + columnId
					+ " on page " + getConfluencePage());
		}

		// The original is left untouched so replaceMacro can still match it on the page.
		MacroDefinition newColumn = MacroParser.clone(column);
		MacroDefinition block = composeBlock();
		MacroParser.setBody(newColumn, newColumn.getBodyText()
				+ MacroParser.macroAsStorageFormat(getConfluencePage(), block));

		MacroParser.replaceMacro(getConfluencePage(), column, newColumn,
				"block added", false);
		return MacroParser.getStringParameter(block, ID_PARAM);
	}

	/**
	 * Same flow as addBlock, but for columns, and column widths are rebalanced after the insert.
	 */
	public String addColumn(String relativeToColumnId, boolean before)
			throws Exception {
		MacroDefinition newColumn = composeColumn();
		addColumn(newColumn, relativeToColumnId, before);
		return MacroParser.getStringParameter(newColumn, ID_PARAM);
	}

	public void addColumn(MacroDefinition newColumn, String relativeToColumnId,
			boolean before) throws Exception {
		relativeToColumnId = ensureColumn(relativeToColumnId);
		MacroDefinition relativeToColumn = column(relativeToColumnId);

		if (relativeToColumn == null && !hasLayerMacros()) {
			ensureLayer();
			relativeToColumn = columns().get(0);
		}

		if (relativeToColumn == null) {
			throw new Exception("Couldn't find column: " + relativeToColumnId
					+ " on page " + getConfluencePage());
		}

		// The insert and the rebalance both run on one body string, so the page is saved only
		// once.
		String newBody = ThemePress.getBodyAsString(getConfluencePage());
		newBody = MacroParser.insertMacroIntoStorageFormat(getConfluencePage(),
				newBody, newColumn, relativeToColumn, before);

		// Rebalancing brings the widths of each layer's columns, the new one included, back to a
		// total of 100%.
		newBody = rebalanceColumnsFromStorageFormat(newBody);
		ThemePress.save(getConfluencePage(), newBody, "column added", false);
	}

	/**
	 * Appends a composed column to the end of the layer's body, rebalances that body, and replaces
	 * the layer with the edited clone.
	 */
	public String addColumnToLayer(String layerId) throws Exception {
		layerId = ensureLayer(layerId);
		MacroDefinition layer = layer(layerId);
		if (layer == null) {
			throw new Exception("Couldn't find layer: " + layerId + " on page "
					+ getConfluencePage());
		}

		MacroDefinition newLayer = MacroParser.clone(layer);
		MacroDefinition column = composeColumn();
		String newBody = newLayer.getBodyText()
				+ MacroParser.macroAsStorageFormat(getConfluencePage(), column);
		// The layer body normally holds no layer macro itself, so the rebalance works on its
		// columns directly.
		newBody = rebalanceColumnsFromStorageFormat(newBody);
		MacroParser.setBody(newLayer, newBody);

		MacroParser.replaceMacro(getConfluencePage(), layer, newLayer,
				"column added", false);
		return MacroParser.getStringParameter(column, ID_PARAM);
	}

	/**
	 * layerType chooses which default template composeLayer reads.
	 */
	public String addLayer(String relativeToLayerId, String layerType,
			boolean before) throws Exception {
		MacroDefinition newLayer = composeLayer(layerType);
		addLayer(newLayer, relativeToLayerId, before);
		return MacroParser.getStringParameter(newLayer, ID_PARAM);
	}

	public void addLayer(MacroDefinition newLayer, String relativeToLayerId,
			boolean before) throws Exception {
		// With layers present, an id other than "0" comes back unchanged even if no layer has it;
		// the fallbacks below then anchor on the last layer.
		relativeToLayerId = ensureLayer(relativeToLayerId);
		MacroDefinition relativeToLayer = layer(relativeToLayerId);

		if (relativeToLayer == null) {
			relativeToLayer = MacroParser.lastMacro(getConfluencePage(),
					LAYER_MACRO_KEY);
		}

		// Only when the page has no layers at all: ensureLayer wraps the body, and the layer it
		// creates becomes the anchor.
		if (relativeToLayer == null) {
			ensureLayer();
			relativeToLayer = MacroParser.lastMacro(getConfluencePage(),
					LAYER_MACRO_KEY);
		}

		MacroParser.insertMacro(getConfluencePage(), newLayer, relativeToLayer,
				before);
	}

	/**
	 * Strips up to three dot-separated prefixes from the display title and returns the rest, or
	 * "Site Default" when the title has fewer than three dots.
	 */
	public String displayableArchitectPageTitle() {
		getConfluencePage().getDisplayTitle();
		String trimmedPageTitle = getConfluencePage().getDisplayTitle();
		int nextDotIndex = trimmedPageTitle.indexOf(".");

		if (nextDotIndex >= 0) {
			trimmedPageTitle = trimmedPageTitle.substring(nextDotIndex + 1,
					trimmedPageTitle.length());
		}

		nextDotIndex = trimmedPageTitle.indexOf(".");
		if (nextDotIndex >= 0) {
			trimmedPageTitle = trimmedPageTitle.substring(nextDotIndex + 1,
					trimmedPageTitle.length());
		}

		// Example: "a.b.c.Home" loses "a.", "b." and "c." and returns "Home", while "a.b.Home" has
		// no dot left at this step and yields "Site Default".
		nextDotIndex = trimmedPageTitle.indexOf(".");
		if (nextDotIndex >= 0) {
			trimmedPageTitle = trimmedPageTitle.substring(nextDotIndex + 1,
					trimmedPageTitle.length());
			return trimmedPageTitle;
		} else
			return "Site Default";
	}

	/**
	 * Returns the first block on the saved page whose id parameter equals id, or null when none
	 * matches.
	 */
	public MacroDefinition block(String id) throws XhtmlException {
		return contentMacro(BLOCK_MACRO_KEY, id);
	}

	/**
	 * Same search, but in the given storage-format string, which may be an unsaved edit.
	 */
	public MacroDefinition blockFromStorageFormat(String storageFormat, String id)
			throws XhtmlException {
		return contentMacroFromStorageFormat(storageFormat, BLOCK_MACRO_KEY,
				id);
	}

	public List<MacroDefinition> blocks() throws XhtmlException {
		return contentMacros(BLOCK_MACRO_KEY);
	}

	public List<MacroDefinition> blocksFromStorageFormat(String storageFormat)
			throws XhtmlException {
		return contentMacrosFromStorageFormat(storageFormat, BLOCK_MACRO_KEY);
	}

	public MacroDefinition column(String id) throws XhtmlException {
		return contentMacro(COLUMN_MACRO_KEY, id);
	}

	public MacroDefinition columnFromStorageFormat(String storageFormat,
			String id) throws XhtmlException {
		return contentMacroFromStorageFormat(storageFormat, COLUMN_MACRO_KEY,
				id);
	}

	/**
	 * The value comes from BravelixNumber.parseFloat; rebalanceColumns treats any result at or
	 * below 0.001 as an unsized column.
	 */
	public float columnWidth(MacroDefinition columnMacro) {
		String widthString = MacroParser.getStringParameter(columnMacro,
				WIDTH_PARAM);
		return BravelixNumber.parseFloat(widthString);
	}

	public List<MacroDefinition> columns() throws XhtmlException {
		return contentMacros(COLUMN_MACRO_KEY);
	}

	public List<MacroDefinition> columnsFromStorageFormat(String storageFormat)
			throws XhtmlException {
		return contentMacrosFromStorageFormat(storageFormat, COLUMN_MACRO_KEY);
	}

	public MacroDefinition composeBlock() throws Exception {
		return composePageElement("block");
	}

	public MacroDefinition composeColumn() throws Exception {
		return composePageElement("column");
	}

	public MacroDefinition composeLayer(String layerType) throws Exception {
		return composePageElement("layer", layerType);
	}

	public MacroDefinition composePageElement(String type) throws Exception {
		return composePageElement(type, type);
	}

	/**
	 * Loads the default wiki markup named by filename, converts it to storage format, refreshes
	 * its ids, and returns the first "content-" plus type macro found; filename differs from type
	 * only for layers.
	 */
	public MacroDefinition composePageElement(String type, String filename)
			throws Exception {
		String wikiMarkup = BravelixPageElementDefaults
				.getDefaultPageContents(filename);
		String renderedContent = Confluence.migrateWikiMarkupToStorage(
				wikiMarkup, getConfluencePage());
		// Lookups by id take the first match, so a composed element needs ids distinct from those
		// already on the page.
		renderedContent = MacroParser.refreshIds(getConfluencePage(),
				renderedContent);
		List<MacroDefinition> elements = contentMacrosFromStorageFormat(
				renderedContent, "content-" + type);
		// Throws when the template contains no macro of the requested type.
		return elements.get(0);
	}

	/**
	 * Finds the first macro named macroName on the saved page whose id parameter equals id.
	 */
	public MacroDefinition contentMacro(String macroName, String id)
			throws XhtmlException {
		return MacroParser.firstMacro(getConfluencePage(), macroName, ID_PARAM,
				id);
	}

	public MacroDefinition contentMacroFromStorageFormat(String storageFormat,
			String macroName, String id) throws XhtmlException {
		return MacroParser.firstMacroFromStorageFormat(getConfluencePage(),
				storageFormat, macroName, ID_PARAM, id);
	}

	/**
	 * Returns every macro named macroName on the saved page.
	 */
	public List<MacroDefinition> contentMacros(String macroName)
			throws XhtmlException {
		return MacroParser.extractMacros(getConfluencePage(), macroName);
	}

	public List<MacroDefinition> contentMacrosFromStorageFormat(
			String storageFormat, String macroName) throws XhtmlException {
		return MacroParser.extractMacrosFromStorageFormat(getConfluencePage(),
				storageFormat, macroName);
	}

	/**
	 * Copies the block's storage format with refreshed ids, parses the copy, and inserts it
	 * directly after the original.
	 */
	public String duplicateBlock(String relativeToBlockId) throws Exception {
		relativeToBlockId = ensureBlock(relativeToBlockId);
		MacroDefinition relativeToBlock = block(relativeToBlockId);
		if (relativeToBlock == null) {
			throw new Exception("Couldn't find block: " + relativeToBlockId
					+ " on page " + getConfluencePage());
		}

		// The copy must have new ids; otherwise lookups by id would keep finding the original
		// first.
		String storageFormat = MacroParser.refreshIds(getConfluencePage(),
				relativeToBlock);
		List<MacroDefinition> newBlocks = blocksFromStorageFormat(storageFormat);
		MacroDefinition newBlock = newBlocks.get(0);
		addBlock(newBlock, relativeToBlockId, false);
		return MacroParser.getStringParameter(newBlock, ID_PARAM);
	}

	/**
	 * Same as duplicateBlock; inserting through addColumn also rebalances the widths.
	 */
	public String duplicateColumn(String relativeToColumnId) throws Exception {
		relativeToColumnId = ensureColumn(relativeToColumnId);
		MacroDefinition relativeToColumn = column(relativeToColumnId);
		if (relativeToColumn == null) {
			throw new Exception("Couldn't find column: " + relativeToColumnId
					+ " on page " + getConfluencePage());
		}
		String storageFormat = MacroParser.refreshIds(getConfluencePage(),
				relativeToColumn);
		List<MacroDefinition> newColumns = columnsFromStorageFormat(storageFormat);
		MacroDefinition newColumn = newColumns.get(0);
		addColumn(newColumn, relativeToColumnId, false);
		return MacroParser.getStringParameter(newColumn, ID_PARAM);
	}

	/**
	 * Same as duplicateBlock, with the copy placed after the original layer.
	 */
	public String duplicateLayer(String relativeToLayerId) throws Exception {
		relativeToLayerId = ensureLayer(relativeToLayerId);
		MacroDefinition relativeToLayer = layer(relativeToLayerId);
		if (relativeToLayer == null) {
			throw new Exception("Couldn't find layer: " + relativeToLayerId
					+ " on page " + getConfluencePage());
		}

		String storageFormat = MacroParser.refreshIds(getConfluencePage(),
				relativeToLayer);
		List<MacroDefinition> newLayers = layersFromStorageFormat(storageFormat);
		MacroDefinition newLayer = newLayers.get(0);
		addLayer(newLayer, relativeToLayerId, false);
		return MacroParser.getStringParameter(newLayer, ID_PARAM);
	}

	// Ensure methods provide a way of specifying a zero'd ID, then if the layer
	// doesn't exist
	// but is needed as a container of other layers/columns/blocks, we use the
	// 0's to
	// define where we need to put our content until a real ID is generated for
	// them.
	public String ensureBlock(String blockId) throws Exception {
		// if a non-zero ID is specified, use it.
		if (!"0".equals(blockId))
			return blockId;

		// must add one to the stack before making it relative to something
		ensureLayer();
		// This is the block holding the old body when ensureLayer has just created a layer;
		// otherwise it is whichever block comes first on the page.
		return MacroParser.getStringParameter(blocks().get(0), ID_PARAM);
	}

	public String ensureColumn(String columnId) throws Exception {
		// if a non-zero ID is specified, use it.
		if (!"0".equals(columnId))
			return columnId;

		// must add one to the stack before making it relative to something
		ensureLayer();
		// Resolved the same way as in ensureBlock, using the first column on the page.
		return MacroParser.getStringParameter(columns().get(0), ID_PARAM);
	}

	/**
	 * Passes null, so when layers already exist this returns null and changes nothing.
	 */
	public String ensureLayer() throws Exception {
		return ensureLayer(null);
	}

	/**
	 * With layers present, returns the id unchanged unless it is "0", which maps to the first
	 * layer's id. With none, the whole current body is wrapped as block inside column inside
	 * layer, each given a new safeId, and saved as a draft; any id passed in is then ignored and
	 * the new layer's id is returned.
	 */
	public String ensureLayer(String existingLayerId) throws Exception {
		if (!layers().isEmpty()) {
			// if a non-zero ID is specified, use it.
			if (!"0".equals(existingLayerId))
				return existingLayerId;

			// a zero'd ID resolves to the first existing layer
			return MacroParser.getStringParameter(layers().get(0), ID_PARAM);
		}

		// Take current content for this page and place it in a block within a
		// new layer.

		String newLayerId = ThemePress.safeId();

		// The nesting is built from the inside out: the block's body is the page body, the
		// column's body is the block's storage format, and the layer's body is the column's.
		MacroDefinition newBlockMacro = new MacroDefinition();
		MacroParser.setName(newBlockMacro, BLOCK_MACRO_KEY);
		MacroParser.setParameter(newBlockMacro, ID_PARAM, ThemePress.safeId(),
				getConfluencePage());
		MacroParser.setBody(newBlockMacro,
				ThemePress.getBodyAsString(getConfluencePage()));

		MacroDefinition newColumnMacro = new MacroDefinition();
		MacroParser.setName(newColumnMacro, COLUMN_MACRO_KEY);
		MacroParser.setParameter(newColumnMacro, ID_PARAM, ThemePress.safeId(),
				getConfluencePage());
		MacroParser.setBody(newColumnMacro,
				Confluence.macroToStorageFormat(newBlockMacro,
						getConfluencePage()));

		MacroDefinition newLayerMacro = new MacroDefinition();
		MacroParser.setName(newLayerMacro, LAYER_MACRO_KEY);
		MacroParser.setParameter(newLayerMacro, ID_PARAM, newLayerId,
				getConfluencePage());
		MacroParser.setBody(newLayerMacro,
				Confluence.macroToStorageFormat(newColumnMacro,
						getConfluencePage()));

		// The storage format of the layer macro is handed to createDraft as the page's new
		// content.
		ThemePress.createDraft(
				getConfluencePage(),
				Confluence.macroAsStorage(getConfluencePage(), newLayerMacro),
				null, false);
		return newLayerId;
	}

	/**
	 * Parse failures are logged and give an empty list, so callers can iterate without a null
	 * check.
	 */
	public List<MacroDefinition> getBlockMacros(MacroDefinition columnMacro) {
		try {
			return blocksFromStorageFormat(columnMacro.getBodyText());
		} catch (XhtmlException ex) {
			BravelixLog.logError("Unable to extract block macros from column.", ex);
			return new ArrayList<MacroDefinition>();
		}
	}

	/**
	 * Parse failures are logged and give an empty list, so callers can iterate without a null
	 * check.
	 */
	public List<MacroDefinition> getColumnMacros(MacroDefinition layerMacro) {
		try {
			return columnsFromStorageFormat(layerMacro.getBodyText());
		} catch (XhtmlException ex) {
			BravelixLog.logError("Unable to extract column macros from layer.", ex);
			return new ArrayList<MacroDefinition>();
		}
	}

	public AbstractPage getConfluencePage() {
		return Confluence.getPageOrBlogPost(getPageId());
	}

	/**
	 * Each of these getters is false whenever the page has no layout macro; otherwise the flag is
	 * read from that macro.
	 */
	public boolean getHideBreadcrumbs() {
		return hasLayoutMacro()
				&& MacroParser.hasBooleanParameter(getLayoutMacro(),
						HIDE_BREADCRUMBS, true);
	}

	public boolean getHideComments() {
		return hasLayoutMacro()
				&& MacroParser.hasBooleanParameter(getLayoutMacro(),
						HIDE_COMMENTS, true);
	}

	public boolean getHideLikesAndLabels() {
		return hasLayoutMacro()
				&& MacroParser.hasBooleanParameter(getLayoutMacro(),
						HIDE_LIKES_AND_LABELS, true);
	}

	public boolean getHidePageMetadata() {
		return hasLayoutMacro()
				&& MacroParser.hasBooleanParameter(getLayoutMacro(),
						HIDE_PAGE_METADATA, true);
	}

	public boolean getHidePageTitle() {
		return hasLayoutMacro()
				&& MacroParser.hasBooleanParameter(getLayoutMacro(),
						HIDE_PAGE_TITLE, true);
	}

	/**
	 * Loads the layers on first call and caches them; a parse failure caches an empty list, so the
	 * parse is not retried.
	 */
	public List<MacroDefinition> getLayerMacros() {
		if (layerMacros == null) {
			try {
				layerMacros = layers();
			} catch (XhtmlException ex) {
				BravelixLog.logError("Failed to extract content-layer macros from "
						+ getConfluencePage(), ex);
				layerMacros = new ArrayList<MacroDefinition>();
			}
		}
		return layerMacros;
	}

	public MacroDefinition getLayoutMacro() {
		return layoutMacro;
	}

	/**
	 * False when the page has no layout macro.
	 */
	public boolean getOverridesDefault() {
		return hasLayoutMacro()
				&& MacroParser.hasBooleanParameter(getLayoutMacro(),
						OVERRIDES_DEFAULT_PARAM, true);
	}

	public long getPageId() {
		return pageId;
	}

	public Space getSpace() {
		return Confluence.getSpace(getConfluencePage());
	}

	/**
	 * Reads a string content property of the page, falling back to defaultValue when it is absent.
	 */
	protected String getValue(String aKey, String defaultValue) {
		String value = Confluence.getContentPropertyManager().getStringProperty(
				getConfluencePage(), aKey);
		return value == null ? defaultValue : value;
	}

	public boolean hasLayerMacros() {
		return !getLayerMacros().isEmpty();
	}

	public boolean hasLayoutMacro() {
		return getLayoutMacro() != null;
	}

	public MacroDefinition layer(String id) throws XhtmlException {
		return contentMacro(LAYER_MACRO_KEY, id);
	}

	public MacroDefinition layerFromStorageFormat(String storageFormat,
			String id) throws XhtmlException {
		return contentMacroFromStorageFormat(storageFormat, LAYER_MACRO_KEY, id);
	}

	public List<MacroDefinition> layers() throws XhtmlException {
		return contentMacros(LAYER_MACRO_KEY);
	}

	public List<MacroDefinition> layersFromStorageFormat(String storageFormat)
			throws XhtmlException {
		return contentMacrosFromStorageFormat(storageFormat, LAYER_MACRO_KEY);
	}

	/**
	 * Widths above 0.001 add to used and update smallest, and those of columns in ignoreColumns
	 * (matched by id) also add to ignore. Each unsized column gets the smallest width. If the
	 * total is off 100 by more than 0.001, every column not ignored is scaled so the others fill
	 * 100 minus ignore. When scaling happens all columns are returned; otherwise only the newly
	 * sized ones are.
	 */
	public List<MacroDefinition> rebalanceColumns(String layerBodyStorageFormat,
			List<MacroDefinition> ignoreColumns) throws XhtmlException {
		List<MacroDefinition> columns = columnsFromStorageFormat(layerBodyStorageFormat);
		List<MacroDefinition> unsizedColumns = new ArrayList<MacroDefinition>();
		List<String> parametersForEquality = Arrays.asList(ID_PARAM);
		// With no sized column, each unsized one first gets 1000%; two such columns make used
		// 2000, increase 0.05, and 50% each.
		float smallest = 1000;
		float used = 0.0f;
		float ignore = 0.0f;
		for (MacroDefinition column : columns) {
			float width = columnWidth(column);
			if (width > 0.001) {
				used += width;
				smallest = Math.min(smallest, width);
				if (MacroParser.containsUsingParameterMatch(ignoreColumns,
						column, parametersForEquality))
					ignore += width;
			} else {
				unsizedColumns.add(column);
			}
		}
		for (MacroDefinition unsizedColumn : unsizedColumns) {
			MacroParser.setParameter(unsizedColumn, WIDTH_PARAM,
					Float.toString(smallest) + "%", getConfluencePage());
			used += smallest;
		}
		// The tolerance absorbs float rounding, so widths already summing to 100 are not
		// rewritten.
		if (used < 99.999 || used > 100.001) {
			float goal = 100.0f - ignore;
			used -= ignore;
			// Equals goal / used. Example: widths 50, 30 and one unsized column give 30 to the
			// unsized one, used 110, increase 100/110, and widths of about 45.45, 27.27 and 27.27.
			float increase = 1.0f + ((goal - used) / used);
			for (MacroDefinition column : columns) {
				if (MacroParser.containsUsingParameterMatch(ignoreColumns,
						column, parametersForEquality))
					continue;
				float width = BravelixNumber.parseFloat(MacroParser
						.getStringParameter(column, WIDTH_PARAM)) * increase;
				MacroParser.setParameter(column, WIDTH_PARAM,
						Float.toString(width) + "%", getConfluencePage());
			}
			return columns;
		} else
			return unsizedColumns;
	}

	public String rebalanceColumnsFromStorageFormat(String storageFormat)
			throws Exception {
		return rebalanceColumnsFromStorageFormat(storageFormat, null);
	}

	/**
	 * Rebalances the columns of each layer in the string, or of the whole string when it holds no
	 * layer, and writes every changed column back into the string.
	 */
	public String rebalanceColumnsFromStorageFormat(String storageFormat,
			List<MacroDefinition> ignoreColumns) throws Exception {
		List<MacroDefinition> layers = layersFromStorageFormat(storageFormat);
		if (layers.isEmpty()) {
			for (MacroDefinition changedColumn : rebalanceColumns(storageFormat,
					ignoreColumns)) {
				// The original column is found in the current string rather than the input,
				// because earlier replacements have already changed it.
				MacroDefinition column = columnFromStorageFormat(
						storageFormat, MacroParser.getStringParameter(
								changedColumn, ID_PARAM));
				storageFormat = MacroParser.replaceMacroInStorageFormat(
						getConfluencePage(), storageFormat, column,
						changedColumn);
			}
		} else {
			for (MacroDefinition layer : layers) {
				for (MacroDefinition changedColumn : rebalanceColumns(
						layer.getBodyText(), ignoreColumns)) {
					MacroDefinition column = columnFromStorageFormat(
							storageFormat, MacroParser.getStringParameter(
									changedColumn, ID_PARAM));
					storageFormat = MacroParser.replaceMacroInStorageFormat(
							getConfluencePage(), storageFormat, column,
							changedColumn);
				}
			}
		}
		return storageFormat;
	}

	/**
	 * Resolves all three ids and checks that each exists. The block alone is removed when its
	 * layer holds more than one block, and the whole layer when the block is its last one; blocks
	 * are counted across the layer, not just the column.
	 */
	public void removeBlock(String layerId, String columnId, String blockId)
			throws Exception {
		blockId = ensureBlock(blockId);
		columnId = ensureColumn(columnId);
		layerId = ensureLayer(layerId);
		MacroDefinition layer = layer(layerId);
		if (layer == null) {
			throw new Exception("Couldn't find layer: " + layerId + " on "
					+ getConfluencePage() + ".");
		}

		MacroDefinition column = column(columnId);
		if (column == null) {
			throw new Exception("Couldn't find column: " + columnId + " on "
					+ getConfluencePage() + ".");
		}

		MacroDefinition block = block(blockId);
		if (block == null) {
			throw new Exception("Couldn't remove block: " + blockId + " on "
					+ getConfluencePage() + ". Block not found.");
		}

		List<MacroDefinition> blocksRemaining = blocksFromStorageFormat(layer
				.getBodyText());

		MacroParser.removeMacro(getConfluencePage(),
				blocksRemaining.size() > 1 ? block : layer);
	}

	/**
	 * Removes the column, or its whole layer when it is the layer's only column, then rebalances
	 * the remaining widths and saves once.
	 */
	public void removeColumn(String layerId, String columnId) throws Exception {
		columnId = ensureColumn(columnId);
		layerId = ensureLayer(layerId);
		MacroDefinition layer = layer(layerId);
		if (layer == null) {
			throw new Exception("Couldn't find layer: " + layerId + " on "
					+ getConfluencePage() + ".");
		}

		MacroDefinition column = column(columnId);
		if (column == null) {
			throw new Exception("Couldn't remove column: " + columnId + " on "
					+ getConfluencePage() + ". Column not found.");
		}
		List<MacroDefinition> columnsRemaining = columnsFromStorageFormat(layer
				.getBodyText());

		String newBody = ThemePress.getBodyAsString(getConfluencePage());
		newBody = columnsRemaining.size() > 1 ? MacroParser
				.removeMacroFromStorageFormat(getConfluencePage(), newBody,
						column) : MacroParser.removeMacroFromStorageFormat(
				getConfluencePage(), newBody, layer);
		newBody = rebalanceColumnsFromStorageFormat(newBody);
		ThemePress.save(getConfluencePage(), newBody, "column removed", false);
	}

	/**
	 * Removes the layer macro and everything nested in it.
	 */
	public void removeLayer(String layerId) throws Exception {
		layerId = ensureLayer(layerId);
		MacroDefinition layer = layer(layerId);
		if (layer == null) {
			throw new Exception("Couldn't remove layer: " + layerId + " on "
					+ getConfluencePage() + ". Layer not found.");
		}

		MacroParser.removeMacro(getConfluencePage(), layer);
	}

	/**
	 * The id must be set first because initializeFromPage reads the page through it.
	 */
	public void setConfluencePage(long pageId) {
		setPageId(pageId);
		initializeFromPage();
	}

	/**
	 * Reloads only the layout macro; on a parse failure layoutMacro keeps its previous value and
	 * the layer cache is set to an empty list.
	 */
	protected void initializeFromPage() {
		try {
			layoutMacro = MacroParser.firstMacro(getConfluencePage(),
					LAYOUT_MACRO_KEY);
		} catch (XhtmlException ex) {
			BravelixLog.logError("Failed to extract content-layer macros from "
					+ getConfluencePage(), ex);
			layerMacros = new ArrayList<MacroDefinition>();
		}
	}

	public void setLayerMacros(List<MacroDefinition> layerMacros) {
		this.layerMacros = layerMacros;
	}

	/**
	 * Creates the layout macro first when the page lacks one, then writes all five flags on a
	 * clone and replaces the macro in a single change.
	 */
	public void setLayoutHideOptions(boolean hideBreadcrumbs,
			boolean hidePageTitle, boolean hidePageMetadata,
			boolean hideLikesAndLabels, boolean hideComments) throws Exception {
		if (getLayoutMacro() == null) {
			// this call will end up making the layout macro in the
			// setOverridesDefault case too
			setOverridesDefault(true);
			// setOverridesDefault writes the page but not the field, so this reload is what makes
			// getLayoutMacro non-null for the clone below.
			initializeFromPage();
		}

		MacroDefinition newLayoutMacro = MacroParser.clone(getLayoutMacro());
		MacroParser.setParameter(newLayoutMacro, HIDE_BREADCRUMBS,
				MacroParser.parameterFromBoolean(hideBreadcrumbs, true),
				getConfluencePage());
		MacroParser.setParameter(newLayoutMacro, HIDE_PAGE_TITLE,
				MacroParser.parameterFromBoolean(hidePageTitle, true),
				getConfluencePage());
		MacroParser.setParameter(newLayoutMacro, HIDE_PAGE_METADATA,
				MacroParser.parameterFromBoolean(hidePageMetadata, true),
				getConfluencePage());
		MacroParser.setParameter(newLayoutMacro, HIDE_LIKES_AND_LABELS,
				MacroParser.parameterFromBoolean(hideLikesAndLabels, true),
				getConfluencePage());
		MacroParser.setParameter(newLayoutMacro, HIDE_COMMENTS,
				MacroParser.parameterFromBoolean(hideComments, true),
				getConfluencePage());

		MacroParser.replaceMacro(getConfluencePage(), getLayoutMacro(),
				newLayoutMacro, "Change page elements visibility", false);
	}

	protected void setLayoutMacro(MacroDefinition layoutMacro) {
		this.layoutMacro = layoutMacro;
	}

	/**
	 * With a layout macro, replaces it by a clone carrying the new flag. Without one, a new layout
	 * macro holding only this flag is appended after the body, separated by a newline, and saved
	 * as a draft.
	 */
	public void setOverridesDefault(boolean overridesDefault) throws Exception {
		if (hasLayoutMacro()) {
			MacroDefinition newLayoutMacro = MacroParser
					.clone(getLayoutMacro());
			MacroParser
					.setParameter(newLayoutMacro, OVERRIDES_DEFAULT_PARAM,
							MacroParser.parameterFromBoolean(overridesDefault,
									true), getConfluencePage());
			MacroParser.replaceMacro(getConfluencePage(), getLayoutMacro(),
					newLayoutMacro, "Override default layout: "
							+ overridesDefault, false);
		} else {
			// Runs before the body is read, so the layout macro is appended to whatever body this
			// call leaves.
			ensureLayer();
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put(OVERRIDES_DEFAULT_PARAM,
					MacroParser.parameterFromBoolean(overridesDefault));
			MacroDefinition newLayoutMacro = new MacroDefinition(
					LAYOUT_MACRO_KEY, null, null, parameters);
			String xhtml = ThemePress.getBodyAsString(getConfluencePage())
					+ "\n"
					+ Confluence.macroAsStorage(getConfluencePage(),
							newLayoutMacro);
			ThemePress.createDraft(getConfluencePage(), xhtml, null, false);
		}
	}

	protected void setPageId(long pageId) {
		this.pageId = pageId;
	}

	/**
	 * Stores a string content property on the current page.
	 */
	protected void setValue(String aKey, String aValue) {
		Confluence.getContentPropertyManager().setStringProperty(
				getConfluencePage(), aKey, aValue);
	}
}
