/*
 * Adds or removes a column in the layout held by the inherited page wrapper.
 */
package com.bravelix.theme.actions;

import com.bravelix.core.util.BravelixString;

/**
 * Action to add or remove columns.
 */
public class EditColumnAction extends BravelixAbstractPageEditAction
{
	protected String layerId;
	protected String columnId;
	protected String after;

	public String add() throws Exception
	{
		// The flag passed is the negation of isSet(after), so a request with no after value gets
		// true; layerId is not used when adding.
		getPageWrapper().addColumn(getColumnId(), ! BravelixString.isSet(getAfter()));
		return SUCCESS;
	}

	public String getAfter()
	{
		return after;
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
		getPageWrapper().removeColumn(getLayerId(), getColumnId());
		return SUCCESS;
	}

	public void setAfter(String after)
	{
		this.after = after;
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
