/* Stand-in for Confluence: reads, changes, converts and renders storage format (the work is done by standin.StorageFormat). */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import standin.Macros;
import standin.StorageFormat;
import standin.WikiMarkup;

import javax.xml.stream.XMLStreamException;

import java.util.List;

public class XhtmlContent {
    private final Macros macros;

    public XhtmlContent(Macros macros) {
        this.macros = macros;
    }

    /** Storage format to view HTML: each macro is executed by the macro module of its name. */
    public String convertStorageToView(String storage, ConversionContext context) throws XMLStreamException, XhtmlException {
        return StorageFormat.toView(storage, context, macros);
    }

    /** The storage format of one macro. */
    public String convertMacroDefinitionToStorage(MacroDefinition macroDefinition, ConversionContext context) throws XhtmlException {
        return StorageFormat.toStorage(macroDefinition);
    }

    /** Storage format with each macro, nested ones included, replaced by what the replacer gives for it. */
    public String replaceMacroDefinitionsWithString(String storage, ConversionContext context, MacroDefinitionReplacer replacer)
            throws XhtmlException {
        return StorageFormat.rewrite(storage, context, replacer::replace);
    }

    /** Storage format with each macro, nested ones included, replaced by the macro the updater gives for it. */
    public String updateMacroDefinitions(String storage, ConversionContext context, MacroDefinitionUpdater updater)
            throws XhtmlException {
        return StorageFormat.rewrite(storage, context, macro -> StorageFormat.toStorage(updater.update(macro)));
    }

    /** Wiki markup to storage format; what cannot be converted is added to the errors. */
    public String convertWikiToStorage(String wiki, ConversionContext context, List<RuntimeException> migrationErrors) {
        return WikiMarkup.toStorage(wiki, migrationErrors);
    }
}
