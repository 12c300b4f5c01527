/* Stand-in for Confluence: turns storage format into another format (the editor's HTML for the component "editRenderer"). */
package com.atlassian.confluence.content.render.xhtml;

public interface Renderer {
    String render(String storage, ConversionContext context);
}
