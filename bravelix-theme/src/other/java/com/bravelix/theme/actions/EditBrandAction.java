/*
 * Web action for editing a brand's theme properties and stepping back and forth through those
 * edits. apply pushes the new properties JSON to the theme and records the old and new JSON on
 * that brand's undo stack, and undo and redo replay entries from the same stack. validate adds an
 * error for users who are not Confluence administrators, for use outside development mode and for
 * the built-in themes. The other members are request-bound fields and their accessors.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.theme.designer.ThemeUndoStack;
import com.bravelix.theme.settings.ThemePlugin;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import javax.servlet.http.HttpServletRequest;

public class EditBrandAction extends ConfluenceActionSupport implements
        ServletRequestAware {

    protected HttpServletRequest servletRequest;

    protected String brandName;

    protected String brandPropertiesJSON;

    /**
     * Supplied with the request; only apply reads it, as the undo side of the change it records.
     */
    protected String originalBrandPropertiesJSON;

    protected String url;

    public String apply() throws Exception {
        // The change is recorded only after apply returns, so an exception from apply leaves the
        // undo stack unchanged.
        ThemePlugin.apply(getBrandName(), getBrandPropertiesJSON());
        // The stack is looked up by brand name, so each brand keeps its own history.
        ThemeUndoStack.getUndoStack(getBrandName()).addChange(
                getOriginalBrandPropertiesJSON(), getBrandPropertiesJSON());
        return SUCCESS;
    }

    public String redo() throws Exception {
        ThemeUndoStack.getUndoStack(getBrandName()).redo();
        return SUCCESS;
    }

    public String undo() throws Exception {
        ThemeUndoStack.getUndoStack(getBrandName()).undo();
        return SUCCESS;
    }

    public String getBrandName() {
        return this.brandName;
    }

    public String getBrandPropertiesJSON() {
        return this.brandPropertiesJSON;
    }

    /**
     * The cast throws ClassCastException when the stored request is not a MultiPartRequestWrapper.
     */
    public MultiPartRequestWrapper getMultiPartRequest() {
        return (MultiPartRequestWrapper) getServletRequest();
    }

    public String getOriginalBrandPropertiesJSON() {
        return this.originalBrandPropertiesJSON;
    }

    public HttpServletRequest getServletRequest() {
        return this.servletRequest;
    }

    public String getUrl() {
        return this.url;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public void setBrandPropertiesJSON(String brandPropertiesJSON) {
        this.brandPropertiesJSON = brandPropertiesJSON;
    }

    public void setOriginalBrandPropertiesJSON(
            String originalBrandPropertiesJSON) {
        this.originalBrandPropertiesJSON = originalBrandPropertiesJSON;
    }

    @Override
    public void setServletRequest(HttpServletRequest request) {
        this.servletRequest = request;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void validate() {
        // Each check runs on its own, so a single request can collect all three errors at once.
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
