/*
 * Abstract base for page edit actions. It wraps the current page in a PageWrapper and adds an
 * action error when the user cannot edit that page.
 */
package com.bravelix.theme.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.theme.model.PageWrapper;

@SuppressWarnings("deprecation")
public abstract class BravelixAbstractPageEditAction extends BravelixActionSupport
{	
	protected PageWrapper getPageWrapper()
	{
		return PageWrapper.get(getPage());
	}

	@Override 
	public void validate()
	{
		super.validate();
		
		if (!Confluence.canEdit(getPage())) 
		{ addActionError("You do not have permission to edit this page."); }
	}
}
