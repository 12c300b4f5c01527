/* Stand-in for Confluence: turns a macro's string parameters into typed values. */
package com.atlassian.confluence.macro.browser;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public class MacroParameterTypeParser {
    public Map<String, Object> parseMacroParameters(String macroName, Map<String, String> parameters, ConversionContext context) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object parseMacroParameter(String macroName, String name, String value, ConversionContext context) {
        throw new UnsupportedOperationException("not written yet");
    }
}
