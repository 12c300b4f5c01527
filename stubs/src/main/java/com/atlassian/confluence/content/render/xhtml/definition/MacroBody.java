/* Stand-in for Confluence: the body of a macro in storage format. */
package com.atlassian.confluence.content.render.xhtml.definition;

public interface MacroBody {
    String getBody();
}
