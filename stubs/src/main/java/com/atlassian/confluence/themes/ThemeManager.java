/* Stand-in for Confluence: the installed theme modules and the theme each space uses. */
package com.atlassian.confluence.themes;

import com.atlassian.confluence.plugin.descriptor.ThemeModuleDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThemeManager {
    private final List<ThemeModuleDescriptor> descriptors = new CopyOnWriteArrayList<>();
    private final Map<String, String> spaceThemes = new ConcurrentHashMap<>();

    public void addThemeDescriptor(ThemeModuleDescriptor descriptor) {
        descriptors.add(descriptor);
    }

    public List<ThemeModuleDescriptor> getAvailableThemeDescriptors() {
        return new ArrayList<>(descriptors);
    }

    /** Sets the theme (complete module key) of a space; null goes back to the default theme. */
    public void setSpaceTheme(String spaceKey, String themeCompleteKey) {
        if (themeCompleteKey == null) spaceThemes.remove(spaceKey);
        else spaceThemes.put(spaceKey, themeCompleteKey);
    }

    /** The space's theme; Confluence's default theme (a theme of no module) when none is set. */
    public Theme getSpaceTheme(String spaceKey) {
        return new Theme(spaceKey == null ? null : spaceThemes.get(spaceKey));
    }
}
