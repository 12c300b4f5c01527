/* Stand-in for Confluence: a link found in rendered content: its address and its body. */
package com.atlassian.renderer.links;

public class Link {
    private final String url;
    private final String linkBody;

    public Link(String url, String linkBody) {
        this.url = url;
        this.linkBody = linkBody;
    }

    public String getUrl() {
        return url;
    }

    public String getLinkBody() {
        return linkBody;
    }
}
