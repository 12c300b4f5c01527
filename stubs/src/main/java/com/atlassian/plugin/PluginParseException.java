/* Stand-in for Confluence: thrown when a module element of a plug-in descriptor cannot be read. */
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
    public PluginParseException(String message) {
        super(message);
    }
}
