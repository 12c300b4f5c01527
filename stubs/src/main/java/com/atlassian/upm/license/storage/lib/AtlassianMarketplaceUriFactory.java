/* Stand-in for Confluence: links to buy, try, renew or upgrade the plug-in; without the Universal Plugin Manager there are none, always. */
package com.atlassian.upm.license.storage.lib;

import java.net.URI;

public class AtlassianMarketplaceUriFactory {
    public boolean isPluginBuyable() {
        return false;
    }

    public boolean isPluginTryable() {
        return false;
    }

    public boolean isPluginRenewable() {
        return false;
    }

    public boolean isPluginUpgradable() {
        return false;
    }

    /**
     * returnUri is ignored here and in the three methods below, whereas the library's factory puts
     * it into the address it builds when the Universal Plugin Manager is present.
     */
    public URI getBuyPluginUri(URI returnUri) throws PluginLicenseStoragePluginUnresolvedException {
        throw new PluginLicenseStoragePluginUnresolvedException();
    }

    public URI getTryPluginUri(URI returnUri) throws PluginLicenseStoragePluginUnresolvedException {
        throw new PluginLicenseStoragePluginUnresolvedException();
    }

    public URI getRenewPluginUri(URI returnUri) throws PluginLicenseStoragePluginUnresolvedException {
        throw new PluginLicenseStoragePluginUnresolvedException();
    }

    public URI getUpgradePluginUri(URI returnUri) throws PluginLicenseStoragePluginUnresolvedException {
        throw new PluginLicenseStoragePluginUnresolvedException();
    }
}
