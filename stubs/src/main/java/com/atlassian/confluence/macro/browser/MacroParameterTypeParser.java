/*
 * Stand-in for Confluence: turns a macro's string parameters into typed values by the types its
 * module declares. The plug-in's macro modules declare no parameter types, so every value stays a string.
 */
package com.atlassian.confluence.macro.browser;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class MacroParameterTypeParser {
    public Map<String, Object> parseMacroParameters(String macroName, Map<String, String> parameters, ConversionContext context) {
        Map<String, Object> typed = new LinkedHashMap<>();
        if (parameters != null) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                typed.put(parameter.getKey(), parseMacroParameter(macroName, parameter.getKey(), parameter.getValue(), context));
            }
        }
        return typed;
    }

    public Object parseMacroParameter(String macroName, String name, String value, ConversionContext context) {
        return value;
    }
}
