package com.bravelix.theme.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.designer.model.ThemeUndoStack;
import com.bravelix.theme.settings.ThemePlugin;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import javax.servlet.http.HttpServletRequest;

public class EditBrandAction extends ConfluenceActionSupport implements
					ServletRequestAware {
	protected HttpServletRequest servletRequest;
	protected String brandName;
	protected String brandPropertiesJSON;
	protected String originalBrandPropertiesJSON;
	protected String url;

	public String apply() throws Exception {
		// Apply the brand settings
		ThemePlugin.apply(getBrandName(), getBrandPropertiesJSON());
		// Update undo stack
		ThemeUndoStack.getUndoStack(getBrandName()).addChange(getOriginalBrandPropertiesJSON(),
				getBrandPropertiesJSON());
		return "success";
	}

	public String redo() throws Exception {
		ThemeUndoStack.getUndoStack(getBrandName()).redo();
		return "success";
	}

	public String undo() throws Exception {
		ThemeUndoStack.getUndoStack(getBrandName()).undo();
		return "success";
	}
	
	/** Brand being edited. */
	public String getBrandName() {
		return brandName;
	}

	/* Current settings for the brand being edited. */
	public String getBrandPropertiesJSON() {
		return brandPropertiesJSON;
	}

	public MultiPartRequestWrapper getMultiPartRequest() {
		return (MultiPartRequestWrapper) getServletRequest();
	}

	/* Settings that were set for this brand before brand editing started. */
	public String getOriginalBrandPropertiesJSON() {
		return originalBrandPropertiesJSON;
	}

	public HttpServletRequest getServletRequest() {
		return servletRequest;
	}

	/** Url to return to, if one is set. */
	public String getUrl() {
		return url;
	}

	/** Brand being edited. */
	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	/* Current settings for the brand being edited. */
	public void setBrandPropertiesJSON(String json) {
		this.brandPropertiesJSON = json;
	}

	/* Settings that were set for this brand before brand editing started. */
	public void setOriginalBrandPropertiesJSON(String json) {
		this.originalBrandPropertiesJSON = json;
	}

	public void setServletRequest(HttpServletRequest request) {
		this.servletRequest = request;
	}

	/** Url to return to, if one is set. */
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError("You must have Confluence Admin privileges to edit a brand.");
		}
		if (!ExternalDevelopmentMode.isDeveloperMode()) {
			addActionError(getText("You must be in development mode to edit the brand."));
		}
		if (ThemePlugin.BUILT_IN_THEMES.contains(getBrandName())) {
			addActionError(getText("You can't modify the built-in themes. Make a copy using the Manage Brand Plugins administration screen."));
		}
	}
}
