package com.bravelix.theme.model;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.architect.model.BravelixPageElementDefaults;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.theme.util.MacroParser;
import com.bravelix.theme.util.ThemePress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View of a page as content-layer macros holding content-column macros holding content-block
 * macros, plus at most one content-layout macro read as the first one found. Edits go straight to
 * the page through MacroParser or ThemePress drafts. The cached layoutMacro and layerMacros are
 * refreshed only by setConfluencePage, so they can be stale after any edit made through this
 * object.
 */
public class PageWrapper {
	// Macros

	public final static String LAYOUT_MACRO_KEY = "content-layout";
	public final static String LAYER_MACRO_KEY = "content-layer";
	public final static String COLUMN_MACRO_KEY = "content-column";
	public final static String BLOCK_MACRO_KEY = "content-block";

	// Parameters
	public final static String OVERRIDES_DEFAULT_PARAM = "override-default";
	public final static String HIDE_BREADCRUMBS = "hide-breadcrumbs";
	public final static String HIDE_PAGE_TITLE = "hide-page-title";
	public final static String HIDE_PAGE_METADATA = "hide-page-metadata";
	public final static String HIDE_LIKES_AND_LABELS = "hide-likes-and-labels";
	public final static String HIDE_COMMENTS = "hide-comments";
	public final static String ID_PARAM = "id";
	public final static String POSITION_PARAM = "position";
	public final static String POSITION_TOP = "top";
	public final static String POSITION_MERGE = "merge";
	public final static String POSITION_BOTTOM = "bottom";
	public final static String POSITION_IGNORE = "ignore";
	public final static String COLUMN_PARAM = "column";
	public final static String COLUMN_LEFT = "left";
	public final static String COLUMN_RIGHT = "right";

	// Properties

	protected AbstractPage confluencePage;
	/**
	 * Null when the page has no content-layout macro; every getHide and getOverridesDefault method
	 * then returns false.
	 */
	protected MacroDefinition layoutMacro;
	/**
	 * Read once in setConfluencePage and empty, never null, after a parse failure. hasLayerMacros
	 * relies on it being non-null.
	 */
	protected List<MacroDefinition> layerMacros;

	// Construction
	// -------------------------------------------------------------------------

	/**
	 * Create a wrapper object that represents the underlying page,
	 * confluencePage
	 */
	protected PageWrapper(AbstractPage confluencePage) {
		setConfluencePage(confluencePage);
	}

	/**
	 * Gets a wrapper for the given page.
	 */
	public static PageWrapper get(AbstractPage confluencePage) {
		return new PageWrapper(confluencePage);
	}

	// Methods
	// -------------------------------------------------------------------------

	/**
	 * Add a default block, relative to a sibling blockId, with the new block
	 * appearing before the sibling if before is true
	 */
	public void addBlock(String relativeToBlockId, boolean before) throws Exception {
		String wikiMarkup = BravelixPageElementDefaults.getDefaultPageContents("block");
		// Remove any placeholders and replace with new IDs. Add block before
		// block with given id.
		wikiMarkup = ThemePress.replaceSafeIds(wikiMarkup);
		String renderedBlock = Confluence.migrateWikiMarkupToStorage(wikiMarkup, this.getConfluencePage());
		List<MacroDefinition> newBlocks = MacroParser.extractMacrosFromStorageFormat(this.getConfluencePage(),
				renderedBlock, BLOCK_MACRO_KEY);
		// If the default contents produce no block macro, get(0) throws.
		MacroDefinition newBlock = newBlocks.get(0);
		addBlock(newBlock, relativeToBlockId, before);
	}

	/**
	 * Add a block relative to a sibling blockId, with the new block appearing
	 * before the sibling if before is true
	 */
	public void addBlock(MacroDefinition newBlock, String relativeToBlockId, boolean before) throws Exception {
		MacroDefinition relativeToBlock = MacroParser.firstMacro(this.getConfluencePage(), BLOCK_MACRO_KEY, ID_PARAM,
				relativeToBlockId);
		// If the page is new and there is no layer macro, we need a
		// scaffold to force a layout.
		if (relativeToBlock == null && !hasLayerMacros()) {
			ensureLayer();
			relativeToBlock = MacroParser.firstMacro(this.getConfluencePage(), BLOCK_MACRO_KEY);
		}
		if (relativeToBlock == null) {
			throw new Exception("Couldn't find block: " + relativeToBlockId + " on page " + this.getConfluencePage());
		} else {
			MacroParser.insertMacro(this.getConfluencePage(), newBlock, relativeToBlock, before);
		}
	}

	/**
	 * Add a default column, relative to a sibling columnId, with the new column
	 * appearing before the sibling if before is true
	 */
	public void addColumn(String relativeToColumnId, boolean before) throws Exception {
		String wikiMarkup = BravelixPageElementDefaults.getDefaultPageContents("column");
		// Remove any placeholders and replace with new IDs.
		wikiMarkup = ThemePress.replaceSafeIds(wikiMarkup);
		String renderedColumn = Confluence.migrateWikiMarkupToStorage(wikiMarkup, this.getConfluencePage());
		List<MacroDefinition> newColumns = MacroParser.extractMacrosFromStorageFormat(this.getConfluencePage(),
				renderedColumn, COLUMN_MACRO_KEY);
		MacroDefinition newColumn = newColumns.get(0);
		addColumn(newColumn, relativeToColumnId, before);
	}

	/**
	 * Add a column relative to a sibling columnId, with the new column
	 * appearing before the sibling if before is true
	 */
	public void addColumn(MacroDefinition newColumn, String relativeToColumnId, boolean before) throws Exception {
		MacroDefinition relativeToColumn = MacroParser.firstMacro(this.getConfluencePage(), COLUMN_MACRO_KEY,
				ID_PARAM, relativeToColumnId);
		// Same fallback as for blocks: only a page without cached layers gets the scaffold and the
		// first column as the anchor.
		if (relativeToColumn == null && !hasLayerMacros()) {
			ensureLayer();
			relativeToColumn = MacroParser.firstMacro(this.getConfluencePage(), COLUMN_MACRO_KEY);
		}
		if (relativeToColumn == null) {
			throw new Exception("Couldn't find column: " + relativeToColumnId + " on page " + this.getConfluencePage());
		} else {
			MacroParser.insertMacro(this.getConfluencePage(), newColumn, relativeToColumn, before);
		}
	}

	/**
	 * Add a default layer, relative to the passed layerId
	 */
	public void addLayer(String relativeToLayerId, String layerType, boolean before) throws Exception {
		String wikiMarkup = BravelixPageElementDefaults.getDefaultPageContents(layerType);
		// Remove any placeholders and replace with new IDs
		wikiMarkup = ThemePress.replaceSafeIds(wikiMarkup);
		String renderedLayer = Confluence.migrateWikiMarkupToStorage(wikiMarkup, this.getConfluencePage());
		List<MacroDefinition> newLayers = MacroParser.extractMacrosFromStorageFormat(this.getConfluencePage(),
				renderedLayer, LAYER_MACRO_KEY);
		MacroDefinition newLayer = newLayers.get(0);
		addLayer(newLayer, relativeToLayerId, before);
	}

	/**
	 * Add a layer relative to the passed layer id, falling back to the last
	 * layer on the page
	 */
	public void addLayer(MacroDefinition newLayer, String relativeToLayerId, boolean before) throws Exception {
		MacroDefinition relativeToLayer = MacroParser.firstMacro(this.getConfluencePage(), LAYER_MACRO_KEY, ID_PARAM,
				relativeToLayerId);
		// An unknown or null id anchors to the last layer, so the new layer lands next to the end
		// of the page.
		if (relativeToLayer == null) {
			relativeToLayer = MacroParser.lastMacro(this.getConfluencePage(), LAYER_MACRO_KEY);
		}
		// Reached only when the page has no layer at all.
		if (relativeToLayer == null) {
			ensureLayer();
			relativeToLayer = MacroParser.lastMacro(this.getConfluencePage(), LAYER_MACRO_KEY);
		}
		MacroParser.insertMacro(this.getConfluencePage(), newLayer, relativeToLayer, before);
	}

	/**
	 * Switches to layout format if there's no layer already.
	 * 
	 * @return The id for the layer.
	 */
	public String ensureLayer() throws Exception {
		return ensureLayer(null);
	}

	/**
	 * Switches to layout format if there's no layer already. Returns the given
	 * existingLayerId if a layer exists, or else a new ID.
	 * 
	 * @return The id for the layer.
	 */
	public String ensureLayer(String existingLayerId) throws Exception {
		// This checks the live page, not the cached list. The no-argument form therefore returns
		// null whenever a layer already exists.
		if (MacroParser.containsMacro(this.getConfluencePage(), LAYER_MACRO_KEY)) {
			return existingLayerId;
		}

		// Move current page body into layer/column/block
		MacroBody body = new RichTextMacroBody(ThemePress.getBodyAsString(this.getConfluencePage()));
		Map<String, String> parameters = new HashMap<String, String>();
		String newLayerId = ThemePress.safeId();
		parameters.put(ID_PARAM, ThemePress.safeId());
		MacroDefinition newBlockMacro = new MacroDefinition(BLOCK_MACRO_KEY, body, null, parameters);
		// Replaced, not cleared, because newBlockMacro was built with the previous map.
		parameters = new HashMap<String, String>();
		parameters.put(ID_PARAM, ThemePress.safeId());
		body = new RichTextMacroBody(Confluence.macroToStorageFormat(newBlockMacro, this.getConfluencePage()));
		MacroDefinition newColumnMacro = new MacroDefinition(COLUMN_MACRO_KEY, body, null, parameters);
		parameters = new HashMap<String, String>();
		parameters.put(ID_PARAM, newLayerId);
		body = new RichTextMacroBody(Confluence.macroToStorageFormat(newColumnMacro, this.getConfluencePage()));
		MacroDefinition newLayerMacro = new MacroDefinition(LAYER_MACRO_KEY, body, null, parameters);
		ThemePress.createDraft(this.getConfluencePage(),
				Confluence.macroAsStorage(this.getConfluencePage(), newLayerMacro), null, false);

		return newLayerId;
	}

	/**
	 * Returns block macros on the given column Macro
	 */
	public List<MacroDefinition> getBlockMacros(MacroDefinition columnMacro) {
		// A body that fails to parse yields an empty list, so callers cannot tell it apart from a
		// column without blocks.
		try {
			return MacroParser.extractMacrosFromStorageFormat(this.getConfluencePage(), columnMacro.getBodyText(),
					BLOCK_MACRO_KEY);
		} catch (XhtmlException ex) {
			BravelixLog.logError("Unable to extract block macros from column.", ex);
			return new ArrayList<MacroDefinition>();
		}
	}

	/**
	 * Returns column macros on the given layer Macro
	 */
	public List<MacroDefinition> getColumnMacros(MacroDefinition layerMacro) {
		try {
			return MacroParser.extractMacrosFromStorageFormat(this.getConfluencePage(), layerMacro.getBodyText(),
					COLUMN_MACRO_KEY);
		} catch (XhtmlException ex) {
			BravelixLog.logError("Unable to extract column macros from layer.", ex);
			return new ArrayList<MacroDefinition>();
		}
	}

	/**
	 * Returns the page represented by this object.
	 */
	public AbstractPage getConfluencePage() {
		return this.confluencePage;
	}

	/**
	 * Returns the list of Layer Macros on this page
	 */
	public List<MacroDefinition> getLayerMacros() {
		return this.layerMacros;
	}

	/**
	 * Returns the macro object that defines the page's layout or null if the
	 * page doesn't have a content-layout.
	 */
	public MacroDefinition getLayoutMacro() {
		return this.layoutMacro;
	}

	public Space getSpace() {
		return Confluence.getSpace(getConfluencePage());
	}

	protected String getValue(String aKey, String defaultValue) {
		String value = Confluence.getContentPropertyManager().getStringProperty(getConfluencePage(), aKey);
		// A missing property yields defaultValue. An empty string is returned as stored.
		return value == null ? defaultValue : value;
	}

	/**
	 * Returns whether the page has layer macros.
	 */
	public boolean hasLayerMacros() {
		return !getLayerMacros().isEmpty();
	}

	/**
	 * Returns whether the page has a layout macro.
	 */
	public boolean hasLayoutMacro() {
		return getLayoutMacro() != null;
	}

	/**
	 * Removes a block macro with blockId from the column macro with columnId
	 * from the layer macro with layerId
	 */
	public void removeBlock(String layerId, String columnId, String blockId) throws Exception {
		MacroDefinition layer = MacroParser.firstMacro(this.getConfluencePage(), LAYER_MACRO_KEY, ID_PARAM, layerId);
		if (layer == null) {
			throw new Exception("Couldn't find layer: " + layerId + " on " + this.getConfluencePage() + ".");
		}
		MacroDefinition column = MacroParser.firstMacro(this.getConfluencePage(), COLUMN_MACRO_KEY, ID_PARAM, columnId);
		if (column == null) {
			throw new Exception("Couldn't find column: " + columnId + " on " + this.getConfluencePage() + ".");
		}
		MacroDefinition block = MacroParser.firstMacro(this.getConfluencePage(), BLOCK_MACRO_KEY, ID_PARAM, blockId);
		if (block == null) {
			throw new Exception("Couldn't remove block: " + blockId + " on " + this.getConfluencePage()
					+ ". Block not found.");
		}
		List<MacroDefinition> blocks = MacroParser.extractMacrosFromStorageFormat(this.getConfluencePage(),
				column.getBodyText(), BLOCK_MACRO_KEY);
		// Removing the last block of a column removes the column, and removing the last column
		// removes the whole layer, so no empty column or layer is left behind.
		if (blocks.size() > 1) {
			MacroParser.removeMacro(this.getConfluencePage(), block);
		} else {
			List<MacroDefinition> columns = MacroParser.extractMacrosFromStorageFormat(this.getConfluencePage(),
					layer.getBodyText(), COLUMN_MACRO_KEY);
			if (columns.size() > 1) {
				MacroParser.removeMacro(this.getConfluencePage(), column);
			} else {
				MacroParser.removeMacro(this.getConfluencePage(), layer);
			}
		}
	}

	/**
	 * Remove the column from the layer
	 */
	public void removeColumn(String layerId, String columnId) throws Exception {
		MacroDefinition layer = MacroParser.firstMacro(this.getConfluencePage(), LAYER_MACRO_KEY, ID_PARAM, layerId);
		if (layer == null) {
			throw new Exception("Couldn't find layer: " + layerId + " on " + this.getConfluencePage() + ".");
		}
		MacroDefinition column = MacroParser.firstMacro(this.getConfluencePage(), COLUMN_MACRO_KEY, ID_PARAM, columnId);
		if (column == null) {
			throw new Exception("Couldn't remove column: " + columnId + " on " + this.getConfluencePage()
					+ ". Column not found.");
		}
		List<MacroDefinition> columns = MacroParser.extractMacrosFromStorageFormat(this.getConfluencePage(),
				layer.getBodyText(), COLUMN_MACRO_KEY);
		// The last column takes its layer with it.
		if (columns.size() > 1) {
			MacroParser.removeMacro(this.getConfluencePage(), column);
		} else {
			MacroParser.removeMacro(this.getConfluencePage(), layer);
		}
	}

	/**
	 * Remove the layer
	 */
	public void removeLayer(String layerId) throws Exception {
		MacroDefinition layer = MacroParser.firstMacro(this.getConfluencePage(), LAYER_MACRO_KEY, ID_PARAM, layerId);
		if (layer == null) {
			throw new Exception("Couldn't remove layer: " + layerId + " on " + this.getConfluencePage()
					+ ". Layer not found.");
		}
		MacroParser.removeMacro(this.getConfluencePage(), layer);
	}

	public boolean getOverridesDefault() {
		// hasLayoutMacro is checked first so a null layout macro is never passed on.
		return hasLayoutMacro() && MacroParser.hasBooleanParameter(this.getLayoutMacro(), OVERRIDES_DEFAULT_PARAM,
				true);
	}

	public boolean getHideBreadcrumbs() {
		return hasLayoutMacro() && MacroParser.hasBooleanParameter(this.getLayoutMacro(), HIDE_BREADCRUMBS, true);
	}

	public boolean getHidePageTitle() {
		return hasLayoutMacro() && MacroParser.hasBooleanParameter(this.getLayoutMacro(), HIDE_PAGE_TITLE, true);
	}

	public boolean getHidePageMetadata() {
		return hasLayoutMacro() && MacroParser.hasBooleanParameter(this.getLayoutMacro(), HIDE_PAGE_METADATA, true);
	}

	public boolean getHideLikesAndLabels() {
		return hasLayoutMacro()
				&& MacroParser.hasBooleanParameter(this.getLayoutMacro(), HIDE_LIKES_AND_LABELS, true);
	}

	public boolean getHideComments() {
		return hasLayoutMacro() && MacroParser.hasBooleanParameter(this.getLayoutMacro(), HIDE_COMMENTS, true);
	}

	/**
	 * Sets the page that this object wraps and extracts the macros from it.
	 */
	public void setConfluencePage(AbstractPage confluencePage) {
		// The wrapped page is whatever Confluence.getCurrent returns for the argument, not
		// necessarily the argument itself.
		this.confluencePage = Confluence.getCurrent(confluencePage);

		try {
			// If firstMacro throws, layoutMacro keeps its previous value, which is null for a new
			// wrapper, and only layerMacros is reset.
			this.layoutMacro = MacroParser.firstMacro(this.getConfluencePage(), LAYOUT_MACRO_KEY);
			this.layerMacros = MacroParser.extractMacros(this.getConfluencePage(), LAYER_MACRO_KEY);
		} catch (XhtmlException ex) {
			BravelixLog.logError("Failed to extract content-layer macros from " + this.getConfluencePage(), ex);
			this.layerMacros = new ArrayList<MacroDefinition>();
		}
	}

	public void setLayerMacros(List<MacroDefinition> layerMacros) {
		this.layerMacros = layerMacros;
	}

	protected void setLayoutMacro(MacroDefinition layoutMacro) {
		this.layoutMacro = layoutMacro;
	}

	/**
	 * Sets whether the layout overrides the default layout
	 */
	public void setOverridesDefault(boolean overridesDefault) throws Exception {
		if (hasLayoutMacro()) {
			// The cached macro is cloned and stays as the match target for replaceMacro, while the
			// clone carries the new value.
			MacroDefinition newLayoutMacro = MacroParser.clone(this.getLayoutMacro());
			MacroParser.setParameter(newLayoutMacro, OVERRIDES_DEFAULT_PARAM,
					MacroParser.parameterFromBoolean(overridesDefault, true), this.getConfluencePage());
			MacroParser.replaceMacro(this.getConfluencePage(), this.getLayoutMacro(), newLayoutMacro,
					"Override default layout: " + overridesDefault, false);
		} else {
			// No layout macro, append a layout component
			ensureLayer();
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put(OVERRIDES_DEFAULT_PARAM, MacroParser.parameterFromBoolean(overridesDefault));
			MacroDefinition newLayoutMacro = new MacroDefinition(LAYOUT_MACRO_KEY, null, null, parameters);
			String xhtml = ThemePress.getBodyAsString(this.getConfluencePage()) + "\n"
					+ Confluence.macroAsStorage(this.getConfluencePage(), newLayoutMacro);
			ThemePress.createDraft(this.getConfluencePage(), xhtml, null, false);
		}
	}

	/**
	 * Sets whether the breadcrumbs, page title, page metadata, likes and
	 * labels, and comments are hidden for this page
	 */
	public void setLayoutHideOptions(boolean hideBreadcrumbs, boolean hidePageTitle, boolean hidePageMetadata,
			boolean hideLikesAndLabels, boolean hideComments) throws Exception {
		// The layout macro is created if missing, then the page is re-read so the cached
		// layoutMacro is no longer null before it is cloned.
		if (this.getLayoutMacro() == null) {
			this.setOverridesDefault(true);
			this.setConfluencePage(this.getConfluencePage());
		}
		MacroDefinition newLayoutMacro = MacroParser.clone(this.getLayoutMacro());
		MacroParser.setParameter(newLayoutMacro, HIDE_BREADCRUMBS,
				MacroParser.parameterFromBoolean(hideBreadcrumbs, true), this.getConfluencePage());
		MacroParser.setParameter(newLayoutMacro, HIDE_PAGE_TITLE,
				MacroParser.parameterFromBoolean(hidePageTitle, true), this.getConfluencePage());
		MacroParser.setParameter(newLayoutMacro, HIDE_PAGE_METADATA,
				MacroParser.parameterFromBoolean(hidePageMetadata, true), this.getConfluencePage());
		MacroParser.setParameter(newLayoutMacro, HIDE_LIKES_AND_LABELS,
				MacroParser.parameterFromBoolean(hideLikesAndLabels, true), this.getConfluencePage());
		MacroParser.setParameter(newLayoutMacro, HIDE_COMMENTS, MacroParser.parameterFromBoolean(hideComments, true),
				this.getConfluencePage());
		// All five flags go out in one replace, so a single change records all of them.
		MacroParser.replaceMacro(this.getConfluencePage(), this.getLayoutMacro(), newLayoutMacro,
				"Change page elements visibility", false);
	}

	protected void setValue(String aKey, String aValue) {
		Confluence.getContentPropertyManager().setStringProperty(this.getConfluencePage(), aKey, aValue);
	}
}
