/* Stand-in for Confluence: the plug-in's licence storage; there is no licence and no Universal Plugin Manager, always. */
package com.atlassian.upm.license.storage.lib;

import java.net.URI;

public class ThirdPartyPluginLicenseStorageManager {
    public boolean isUpmLicensingAware() {
        return false;
    }

    public URI getPluginManagementUri() throws PluginLicenseStoragePluginUnresolvedException {
        throw new PluginLicenseStoragePluginUnresolvedException();
    }
}
