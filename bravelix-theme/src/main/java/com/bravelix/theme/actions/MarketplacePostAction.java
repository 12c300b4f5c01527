package com.bravelix.theme.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

/**
 * Adds no fields or steps of its own to ConfluenceActionSupport.
 */
public class MarketplacePostAction extends ConfluenceActionSupport
	{
	/* Nothing to do here. */
	}
