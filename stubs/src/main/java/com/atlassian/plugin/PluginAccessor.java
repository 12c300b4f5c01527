/* Stand-in for Confluence: the installed plug-ins and their modules. */
package com.atlassian.plugin;

public interface PluginAccessor {
}
