/*
 * Extends the standard page edit action so one content-block macro, chosen by blockId, can be
 * edited on its own. doDefault loads the page as usual, then replaces the editor content with just
 * that block's body. validate later puts the submitted content back into that block on the full
 * page. Without a matching block both steps keep the standard behaviour.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.theme.model.PageWrapper;
import com.bravelix.theme.util.MacroParser;

/**
 * Allow editing individual block content.
 */
public class EditPageAction extends com.atlassian.confluence.pages.actions.EditPageAction {

	protected String blockId;

	@Override
	public String doDefault() throws Exception {
		String result = super.doDefault();

		// Insert block content as WYSIWYG content
		MacroDefinition block = getBlockMacro();
		if (block != null) {
			String editorContent = Confluence.convertToEditorContent(
					block.getBodyText(), getPage());
			setWysiwygContent(editorContent);
		}
		return result;
	}

	/**
	 * ID of the content-block macro on the page.
	 */
	public String getBlockId() {
		return blockId;
	}

	/**
	 * Parse failures are logged and treated as no block, so editing falls back to the whole page.
	 */
	protected MacroDefinition getBlockMacro() {
		try {
			return PageWrapper.get(getPage()).block(getBlockId());
		} catch (XhtmlException ex) {
			BravelixLog.logError("Failed to parse content-block macros on "
					+ getPage(), ex);
			return null;
		}
	}

	public void setBlockId(String blockId) {
		this.blockId = blockId;
	}

	@Override
	public void validate() {
		super.validate();
		MacroDefinition block = getBlockMacro();
		try {
			if (block != null) {
				// The submitted storage format becomes the page body with this block's body
				// replaced by it.
				storageFormat = MacroParser.replaceMacroBodyOnPage(getPage(),
						block, storageFormat);
			}
		} catch (Exception ex) {
			// Failures become action errors rather than exceptions, so the save is refused with a
			// message.
			addActionError(getText("block.content.replacement.failed"), new Object[] { ex });
		}
	}
}
