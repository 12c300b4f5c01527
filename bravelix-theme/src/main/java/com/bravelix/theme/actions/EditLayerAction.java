/*
 * Adds or removes a layer on the page held by the inherited page wrapper, using the layer id, type
 * and after values bound through the setters; both methods report success.
 */
package com.bravelix.theme.actions;

import com.bravelix.core.util.BravelixString;

public class EditLayerAction extends BravelixAbstractPageEditAction
	{
	protected String layerType;
	protected String layerId;
	protected String after;

	public String add() throws Exception
		{
		// The third argument is true only when BravelixString.isSet rejects the after value, so
		// any set after value passes false.
		getPageWrapper().addLayer(getLayerId(), getLayerType(),
				!BravelixString.isSet(getAfter()));
		return "success";
		}

	public String remove() throws Exception
		{
		getPageWrapper().removeLayer(getLayerId());
		return "success";
		}

	/* Getters / Setters */

	public String getAfter()
		{
		return after;
		}

	public String getLayerId()
		{
		return layerId;
		}

	public String getLayerType()
		{
		return layerType;
		}

	public void setAfter(String after)
		{
		this.after = after;
		}

	public void setLayerId(String layerId)
		{
		this.layerId = layerId;
		}

	public void setLayerType(String layerType)
		{
		this.layerType = layerType;
		}
	}
