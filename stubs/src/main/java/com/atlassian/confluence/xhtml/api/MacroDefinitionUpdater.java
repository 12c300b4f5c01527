/* Stand-in for Confluence: gives the macro that takes the place of each macro. */
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionUpdater {
    MacroDefinition update(MacroDefinition macroDefinition);
}
