/*
 * Stand-in for Confluence: the page editor. doDefault puts the page's storage format into the editor
 * field; validate takes the edited content as storageFormat; execute saves it as the page's new version.
 */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.AbstractPage;

public class EditPageAction extends AbstractPageAwareAction {
    /** The edited content in storage format, as validate leaves it for execute. */
    protected String storageFormat;
    private String wysiwygContent;

    public String getWysiwygContent() {
        return wysiwygContent;
    }

    /** The editor's content; the stand-in's editor works in storage format. */
    public void setWysiwygContent(String wysiwygContent) {
        this.wysiwygContent = wysiwygContent;
    }

    @Override
    public String doDefault() throws Exception {
        setWysiwygContent(getPage().getBodyAsString());
        return INPUT;
    }

    @Override
    public void validate() {
        super.validate();
        storageFormat = wysiwygContent;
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
