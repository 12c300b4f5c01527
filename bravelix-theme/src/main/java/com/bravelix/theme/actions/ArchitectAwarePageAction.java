/*
 * Abstract page-aware action base that adds one string property, architectPageTitle, with a getter
 * and a setter so subclasses carry it as an action property.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.pages.actions.AbstractPageAwareAction;

@SuppressWarnings("deprecation")
public abstract class ArchitectAwarePageAction extends AbstractPageAwareAction
{
	protected String architectPageTitle;
	
	public String getArchitectPageTitle() { return architectPageTitle; }
	
	public void setArchitectPageTitle(String anArchitectPageTitle)
	{ architectPageTitle = anArchitectPageTitle; }
}
