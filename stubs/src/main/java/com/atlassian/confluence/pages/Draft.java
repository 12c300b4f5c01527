/* Stand-in for Confluence: a user's unpublished draft of a page or blog post. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Draft extends ContentEntityObject {
    private String pageId;
    private String draftSpaceKey;
    private String draftType = "page";
    private int pageVersion;

    public String getType() {
        return "draft";
    }

    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + pageId;
    }

    /** The id of the page the draft is for ("0" for a page not yet created). */
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getDraftSpaceKey() {
        return draftSpaceKey;
    }

    public void setDraftSpaceKey(String draftSpaceKey) {
        this.draftSpaceKey = draftSpaceKey;
    }

    public String getDraftType() {
        return draftType;
    }

    public void setDraftType(String draftType) {
        this.draftType = draftType;
    }

    /** The version of the page the draft began from. */
    public int getPageVersion() {
        return pageVersion;
    }

    public void setPageVersion(int pageVersion) {
        this.pageVersion = pageVersion;
    }
}
