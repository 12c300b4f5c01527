/* Stand-in for Confluence: finds and stores the files attached to content. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class AttachmentManager {
    /** The current version of the file of that name attached to the content, or null. */
    public Attachment getAttachment(ContentEntityObject content, String fileName) {
        throw new UnsupportedOperationException("not written yet");
    }
}
