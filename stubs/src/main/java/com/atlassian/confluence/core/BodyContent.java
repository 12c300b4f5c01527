/* Stand-in for Confluence: a body of content with its format. */
package com.atlassian.confluence.core;

public class BodyContent {
    private final String body;
    private final BodyType bodyType;

    public BodyContent(String body, BodyType bodyType) {
        this.body = body;
        this.bodyType = bodyType;
    }

    public String getBody() {
        return body;
    }

    public BodyType getBodyType() {
        return bodyType;
    }
}
