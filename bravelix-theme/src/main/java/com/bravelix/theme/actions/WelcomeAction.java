/*
 * An empty Confluence action; all behavior comes from ConfluenceActionSupport.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class WelcomeAction extends ConfluenceActionSupport
	{
	}
