/* Stand-in for Confluence: a rich text macro body (storage format). */
package com.atlassian.confluence.content.render.xhtml.definition;

public class RichTextMacroBody implements MacroBody {
    private final String body;

    public RichTextMacroBody(String body) {
        this.body = body == null ? "" : body;
    }

    public String getBody() {
        return body;
    }
}
