/*
 * Stand-in for Confluence: the page editor, for users who may edit the page. doDefault puts the page in the editor's
 * format (the component "editRenderer") into wysiwygContent; validate converts the edited content back to storage
 * format; execute saves it as the page's new version.
 */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.spring.container.ContainerManager;

import standin.EditorFormat;

public class EditPageAction extends AbstractPageAwareAction {
    /** The edited content in storage format, as validate leaves it for execute. */
    protected String storageFormat;
    private String wysiwygContent;

    public String getWysiwygContent() {
        return wysiwygContent;
    }

    /** The editor's content, in the editor's format. */
    public void setWysiwygContent(String wysiwygContent) {
        this.wysiwygContent = wysiwygContent;
    }

    @Override
    public boolean isPermitted() {
        return super.isPermitted() && hasPagePermission(Permission.EDIT);
    }

    @Override
    public String doDefault() throws Exception {
        Renderer editRenderer = (Renderer) ContainerManager.getComponent("editRenderer");
        setWysiwygContent(editRenderer.render(getPage().getBodyAsString(), new DefaultConversionContext(new PageContext(getPage()))));
        return INPUT;
    }

    @Override
    public void validate() {
        super.validate();
        try {
            storageFormat = EditorFormat.toStorage(wysiwygContent);
        } catch (XhtmlException ex) {
            addActionError(ex.getMessage());
        }
    }

    @Override
    public String execute() throws Exception {
        AbstractPage page = getPage();
        ContentEntityObject original = (ContentEntityObject) page.clone();
        page.setBodyAsString(storageFormat);
        pageManager.saveContentEntity(page, original, new DefaultSaveContext());
        return SUCCESS;
    }
}
