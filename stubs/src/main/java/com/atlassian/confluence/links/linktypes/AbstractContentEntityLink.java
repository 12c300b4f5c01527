/* Stand-in for Confluence: a link to a page or blog post of the host. */
package com.atlassian.confluence.links.linktypes;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.renderer.links.Link;

public class AbstractContentEntityLink extends Link {
    private final ContentEntityObject destination;

    public AbstractContentEntityLink(String url, String linkBody, ContentEntityObject destination) {
        super(url, linkBody);
        this.destination = destination;
    }

    public ContentEntityObject getDestinationContent() {
        return destination;
    }
}
