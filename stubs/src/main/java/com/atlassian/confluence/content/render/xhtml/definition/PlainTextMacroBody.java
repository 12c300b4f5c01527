/* Stand-in for Confluence: a plain text macro body (ac:plain-text-body). */
package com.atlassian.confluence.content.render.xhtml.definition;

public class PlainTextMacroBody implements MacroBody {
    private final String body;

    public PlainTextMacroBody(String body) {
        this.body = body == null ? "" : body;
    }

    public String getBody() {
        return body;
    }
}
