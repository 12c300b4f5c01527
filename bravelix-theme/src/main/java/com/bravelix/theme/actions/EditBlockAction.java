/*
 * Adds or removes a block in the page layout held by the inherited page wrapper; the ids arrive as
 * request fields.
 */
package com.bravelix.theme.actions;

import com.bravelix.core.util.BravelixString;

/**
 * Action to add or remove blocks.
 */
public class EditBlockAction extends BravelixAbstractPageEditAction
{
	protected String layerId;
	protected String columnId;
	protected String blockId;
	protected String after;

	public String add() throws Exception
	{
		// The flag is true when isSet reports after as unset. Only the block id is passed, so
		// layerId and columnId play no part in adding.
		getPageWrapper().addBlock(getBlockId(), ! BravelixString.isSet(getAfter()));
		return SUCCESS;
	}

	public String getAfter()
	{
		return after;
	}

	public String getBlockId()
	{
		return blockId;
	}

	public String getColumnId()
	{
		return columnId;
	}

	public String getLayerId()
	{
		return layerId;
	}

	public String remove() throws Exception
	{
		getPageWrapper().removeBlock(getLayerId(), getColumnId(), getBlockId());
		return SUCCESS;
	}

	public void setAfter(String after)
	{
		this.after = after;
	}

	public void setBlockId(String blockId)
	{
		this.blockId = blockId;
	}

	public void setColumnId(String columnId)
	{
		this.columnId = columnId;
	}

	public void setLayerId(String layerId)
	{
		this.layerId = layerId;
	}
}
