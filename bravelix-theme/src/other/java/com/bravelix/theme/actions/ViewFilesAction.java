/*
 * An empty action; all behavior is inherited from AbstractThemeFileAction.
 */
package com.bravelix.theme.actions;

public class ViewFilesAction extends AbstractThemeFileAction
	{
	}
