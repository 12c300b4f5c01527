/*
 * Saves per-page layout settings through PageWrapper.get(getPage()): execute passes the five hide
 * flags to setLayoutHideOptions, while overrideDefault passes only the overrideDefault flag to
 * setOverridesDefault. The flags are plain fields filled through the setters, so any flag not
 * supplied stays false. validate adds an action error when Confluence.canEdit rejects the page,
 * and neither entry method checks permission itself.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.pages.actions.AbstractPageAwareAction;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.theme.model.PageWrapper;

@SuppressWarnings("serial")
public class EditLayoutAction extends AbstractPageAwareAction
	{
	protected boolean overrideDefault;
	protected boolean bravelixOverrideBreadcrumbsHide;
	protected boolean bravelixOverridePageTitleHide;
	protected boolean bravelixOverridePageMetadataHide;
	protected boolean bravelixOverrideLikesAndLabelsHide;
	protected boolean bravelixOverrideCommentsHide;

	@Override
	public String execute() throws Exception
		{
		// setLayoutHideOptions takes positional booleans in the order breadcrumbs, page title,
		// metadata, likes and labels, comments; reordering these arguments would silently store
		// each flag under a different option.
		PageWrapper.get(getPage()).setLayoutHideOptions(
			isBravelixOverrideBreadcrumbsHide(), isBravelixOverridePageTitleHide(),
			isBravelixOverridePageMetadataHide(),
			isBravelixOverrideLikesAndLabelsHide(),
			isBravelixOverrideCommentsHide());
		return "success";
		}

	/* Getters/Setters */

	public boolean isBravelixOverrideBreadcrumbsHide()
		{
		return bravelixOverrideBreadcrumbsHide;
		}

	public boolean isBravelixOverrideCommentsHide()
		{
		return bravelixOverrideCommentsHide;
		}

	public boolean isBravelixOverrideLikesAndLabelsHide()
		{
		return bravelixOverrideLikesAndLabelsHide;
		}

	public boolean isBravelixOverridePageMetadataHide()
		{
		return bravelixOverridePageMetadataHide;
		}

	public boolean isBravelixOverridePageTitleHide()
		{
		return bravelixOverridePageTitleHide;
		}

	public boolean isOverrideDefault()
		{
		return overrideDefault;
		}

	/**
	 * A second entry method: it ignores the hide flags and stores only whether this page overrides
	 * the default layout.
	 */
	public String overrideDefault() throws Exception
		{
		PageWrapper.get(getPage()).setOverridesDefault(isOverrideDefault());
		return "success";
		}

	public void setBravelixOverrideBreadcrumbsHide(
			boolean bravelixOverrideBreadcrumbsHide)
		{
		this.bravelixOverrideBreadcrumbsHide = bravelixOverrideBreadcrumbsHide;
		}

	public void setBravelixOverrideCommentsHide(
			boolean bravelixOverrideCommentsHide)
		{
		this.bravelixOverrideCommentsHide = bravelixOverrideCommentsHide;
		}

	public void setBravelixOverrideLikesAndLabelsHide(
			boolean bravelixOverrideLikesAndLabelsHide)
		{
		this.bravelixOverrideLikesAndLabelsHide = bravelixOverrideLikesAndLabelsHide;
		}

	public void setBravelixOverridePageMetadataHide(
			boolean bravelixOverridePageMetadataHide)
		{
		this.bravelixOverridePageMetadataHide = bravelixOverridePageMetadataHide;
		}

	public void setBravelixOverridePageTitleHide(
			boolean bravelixOverridePageTitleHide)
		{
		this.bravelixOverridePageTitleHide = bravelixOverridePageTitleHide;
		}

	public void setOverrideDefault(boolean overrideDefault)
		{
		this.overrideDefault = overrideDefault;
		}

	@Override
	public void validate()
		{
		super.validate();
		// Permission check shared by execute and overrideDefault; it runs after the superclass
		// validation and adds to its errors instead of replacing them.
		if (!Confluence.canEdit(getPage()))
			{
			addActionError("You do not have permission to edit this page.");
			}
		}
	}
