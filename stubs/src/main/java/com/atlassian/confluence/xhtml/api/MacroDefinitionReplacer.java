/* Stand-in for Confluence: gives the storage format that takes the place of each macro. */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;

public interface MacroDefinitionReplacer {
    String replace(MacroDefinition macroDefinition) throws XhtmlException;
}
