/* Stand-in for Confluence: a link from a page or blog post to a page named by space key and title. */
package com.atlassian.confluence.links;

public class OutgoingLink {
    private final String destinationSpaceKey;
    private final String destinationPageTitle;

    public OutgoingLink(String destinationSpaceKey, String destinationPageTitle) {
        this.destinationSpaceKey = destinationSpaceKey;
        this.destinationPageTitle = destinationPageTitle;
    }

    public String getDestinationSpaceKey() {
        return destinationSpaceKey;
    }

    public String getDestinationPageTitle() {
        return destinationPageTitle;
    }
}
