package com.bravelix.theme.actions;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.theme.util.MacroParser;

/**
 * This class extends the Confluence standard EditPageAction so that only the
 * content of a single content-block is edited.
 * 
 */
@SuppressWarnings("serial")
public class EditPageAction extends
		com.atlassian.confluence.pages.actions.EditPageAction
	{
	protected String blockId;

	/**
	 * On the edit page, show only the body of the current content block (not
	 * the whole page).
	 */
	@Override
	public String doDefault() throws Exception
		{
		// The superclass loads the whole page first; when a matching block exists, the editor
		// content is replaced with only that block's body.
		String result = super.doDefault();
		MacroDefinition macro = getBlockMacro();
		if (macro != null)
			{
			String bodyContent = macro.getBodyText();
			String editorContent = Confluence.convertToEditorContent(
					bodyContent, getPage());
			setWysiwygContent(editorContent);
			}
		return result;
		}

	public String getBlockId()
		{
		return blockId;
		}

	/**
	 * Returns the first content-block macro whose id equals blockId, or null when none matches or
	 * the page cannot be parsed.
	 */
	protected MacroDefinition getBlockMacro()
		{
		try
			{
			return MacroParser.firstMacro(getPage(), "content-block", "id",
				getBlockId());
			}
		catch (XhtmlException ex)
			{
			BravelixLog.logError("Failed to parse content-block macros on "
					+ getPage(), ex);
			return null;
			}
		}

	public void setBlockId(String blockId)
		{
		this.blockId = blockId;
		}

	/**
	 * After the standard validation, put the edited block body back into the
	 * full page content.
	 */
	@Override
	public void validate()
		{
		super.validate();
		// The submitted text holds only the block body, so it is spliced back into the stored
		// page; with no macro found, storageFormat stays as submitted.
		MacroDefinition macro = getBlockMacro();
		try
			{
			if (macro != null)
				{
				storageFormat = MacroParser.replaceMacroBodyOnPage(
					getPage(), macro, storageFormat);
				}
			}
		catch (Exception ex)
			{
			addActionError(getText("block.content.replacement.failed"), ex);
			}
		}
	}
