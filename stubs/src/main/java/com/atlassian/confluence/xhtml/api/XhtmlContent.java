/* Stand-in for Confluence: reads, changes, converts and renders storage format. */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import javax.xml.stream.XMLStreamException;

import java.util.List;

public class XhtmlContent {
    /** Storage format to view HTML: each macro is executed by the macro module of its name. */
    public String convertStorageToView(String storage, ConversionContext context) throws XMLStreamException, XhtmlException {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The storage format of one macro. */
    public String convertMacroDefinitionToStorage(MacroDefinition macroDefinition, ConversionContext context) throws XhtmlException {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Storage format with each macro replaced by what the replacer gives for it. */
    public String replaceMacroDefinitionsWithString(String storage, ConversionContext context, MacroDefinitionReplacer replacer)
            throws XhtmlException {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Storage format with each macro replaced by the macro the updater gives for it. */
    public String updateMacroDefinitions(String storage, ConversionContext context, MacroDefinitionUpdater updater)
            throws XhtmlException {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Wiki markup to storage format; what cannot be converted is added to the errors. */
    public String convertWikiToStorage(String wiki, ConversionContext context, List<RuntimeException> migrationErrors) {
        throw new UnsupportedOperationException("not written yet");
    }
}
