/* Stand-in for Confluence: a macro of storage format, executed by the host when content is rendered. */
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Macro {
    /** What the host hands to execute as body: the rich text converted to view, or else the body as it is. */
    enum BodyType {
        NONE, RICH_TEXT
    }

    enum OutputType {
        BLOCK, INLINE
    }

    String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException;

    BodyType getBodyType();

    OutputType getOutputType();
}
