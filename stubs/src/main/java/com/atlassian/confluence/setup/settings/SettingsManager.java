/* Stand-in for Confluence: the global settings and each space's settings, in memory. */
package com.atlassian.confluence.setup.settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SettingsManager {
    private final Settings globalSettings = new Settings();
    private final Map<String, SpaceSettings> spaceSettings = new ConcurrentHashMap<>();

    public Settings getGlobalSettings() {
        return globalSettings;
    }

    public SpaceSettings getSpaceSettings(String spaceKey) {
        return spaceSettings.computeIfAbsent(spaceKey, key -> new SpaceSettings());
    }
}
