/* Stand-in for Confluence: the format of a body of content. */
package com.atlassian.confluence.core;

public class BodyContent {
    private final BodyType bodyType;

    public BodyContent(BodyType bodyType) {
        this.bodyType = bodyType;
    }

    public BodyType getBodyType() {
        return bodyType;
    }
}
