/* Stand-in for Confluence: the Universal Plugin Manager's licence storage is not there. */
package com.atlassian.upm.license.storage.lib;

public class PluginLicenseStoragePluginUnresolvedException extends Exception {
    public PluginLicenseStoragePluginUnresolvedException() {
        super("The Universal Plugin Manager is not installed");
    }
}
