/* Stand-in for Confluence: renders storage format for one output (the edit renderer: for the editor). */
package com.atlassian.confluence.content.render.xhtml;

public interface Renderer {
    String render(String storage, ConversionContext context);
}
