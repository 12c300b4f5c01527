/* Stand-in for Confluence: a file attached to a page or blog post; its bytes are kept by the attachment manager. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Attachment extends ContentEntityObject {
    private String fileName;
    private String contentType;
    private ContentEntityObject content;

    public String getType() {
        return "attachment";
    }

    public String getUrlPath() {
        return getDownloadPath();
    }

    /** /download/attachments/&lt;pageId&gt;/&lt;file&gt;. */
    public String getDownloadPath() {
        return "/download/attachments/" + content.getId() + "/" + AbstractPage.encode(fileName).replace("+", "%20");
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        setTitle(fileName);
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** The page or blog post the file is attached to. */
    public ContentEntityObject getContent() {
        return content;
    }

    public void setContent(ContentEntityObject content) {
        this.content = content;
    }
}
