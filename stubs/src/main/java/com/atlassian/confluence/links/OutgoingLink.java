/* Stand-in for Confluence: a link from a page or blog post to a page named by space key and title. */
package com.atlassian.confluence.links;

import com.atlassian.confluence.core.ContentEntityObject;

public class OutgoingLink {
    private final ContentEntityObject sourceContent;
    private final String destinationSpaceKey;
    private final String destinationPageTitle;

    public OutgoingLink(ContentEntityObject sourceContent, String destinationSpaceKey, String destinationPageTitle) {
        this.sourceContent = sourceContent;
        this.destinationSpaceKey = destinationSpaceKey;
        this.destinationPageTitle = destinationPageTitle;
    }

    public ContentEntityObject getSourceContent() {
        return sourceContent;
    }

    public String getDestinationSpaceKey() {
        return destinationSpaceKey;
    }

    public String getDestinationPageTitle() {
        return destinationPageTitle;
    }
}
