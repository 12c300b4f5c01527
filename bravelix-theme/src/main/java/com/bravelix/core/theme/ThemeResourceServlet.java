package com.bravelix.core.theme;

import com.atlassian.confluence.plugin.descriptor.ThemeModuleDescriptor;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.BravelixDeveloperSettingsListener;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.apache.commons.collections.EnumerationUtils;

/**
 * Locates theme resources, either inside the plugin jar or in an external location
 */
public class ThemeResourceServlet extends HttpServlet {

    /** The plugin key for ThemePress. */
    public static final String THEME_KEY = "com.bravelix.theme:bravelix-theme";

    /** The plugin module key for ThemePress. */
    public static final String THEME_MODULE_KEY = "bravelix-theme";

    /** The resource directory in ThemePress. */
    protected final static String THEME_RESOURCE_DESCRIPTOR_TAG = "theme/";

    /** The resource for the default theme. */
    protected final static String BUILT_IN_THEMES_RESOURCE_DESCRIPTOR_TAG = "themes/";

    /** The URL relative to Confluence for the main ThemePress page. */
    protected final static String RENDER_SERVLET_PATH = "/plugins/servlet/themepress";

    /** Cached parse file location; cleared when development mode settings change */
    protected static String parseFileLocation;
    
    /** Register with development mode settings to clear cache of location */
    static {
        // Runs once, when the class loads. Switching developer mode changes which location is
        // correct, so the cached value is dropped and the next getParseFileLocation call
        // recomputes it.
        ExternalDevelopmentModeSettings.addListener(new BravelixDeveloperSettingsListener() {
            @Override
            public void externalDevelopmentModeSettingsChanged() {
                parseFileLocation = null;
            }
        });
    }

    /** Get direct URL for the zen plugin. */
    public static String directURL() {
        return ExternalDevelopmentMode.zenDirectURL(THEME_KEY);
    }
    
    /**
     * Return the local file location on the server to the external files in developer mode, otherwise the embedded
     * file location of ThemePress.
     */
    protected static String externalFileLocation() {
        // Developer mode reads from the external location. Otherwise the embedded jar location is
        // used.
        return ExternalDevelopmentMode.isDeveloperMode() ? ExternalDevelopmentMode.externalFileLocation()
                : getEmbeddedFileLocation(THEME_KEY);
    }

    protected static String getEmbeddedDirectURL(String aThemeKey) {
        // Example: context path "/confluence" gives
        // "/confluence/download/resources/com.bravelix.theme:bravelix-theme/theme", with no trailing
        // slash.
        StringBuilder buffer = new StringBuilder();
        buffer.append(Confluence.getContextPath());
        buffer.append("/download/resources/");
        buffer.append(aThemeKey);
        buffer.append("/");
        buffer.append("theme");
        return buffer.toString();
    }

    protected static String getEmbeddedFileLocation(String moduleKey) {
        String embeddedResourceDirectory = getThemeResourceDescriptorLocation(moduleKey);
        // Only one trailing separator is removed, so callers can append "/" + name without
        // doubling it. For example, "templates/theme/" becomes "templates/theme". An empty
        // location stays empty.
        if (embeddedResourceDirectory.endsWith("/")
                || embeddedResourceDirectory.endsWith("\\")) {
            embeddedResourceDirectory = embeddedResourceDirectory.substring(0,
                    Math.max(0, embeddedResourceDirectory.length() - 1));
        }
        return embeddedResourceDirectory;
    }

    /**
     * Return the relative directory to the parse files. In developer mode this is the Confluence install file
     * location; otherwise it is the embedded location in the theme jar.
     */
    public static String getParseFileLocation() {
        // Computed lazily and kept until the settings listener resets it to null.
        if (parseFileLocation == null) {
            parseFileLocation = parseFileLocation(THEME_KEY);
        }
        return parseFileLocation;
    }

    /** Return the path of a plugin resource. */
    public static String getPluginResource(String aFilename) {
        String location = getEmbeddedFileLocation(THEME_KEY);
        // A null filename returns the directory itself.
        return (aFilename == null) ? location : (location + "/" + aFilename);
    }

    /** Return the path to files under the ThemePress root directory. */
    public static String getServerFileLocation(String aFilename) {
        String location = externalFileLocation();
        return (aFilename == null) ? location : (location + "/" + aFilename);
    }

    /** Given a theme key, get the theme module descriptor. */
    protected static ThemeModuleDescriptor getThemeDescriptor(String aThemeKey) {
        // Linear scan on the complete key. Returns null when the theme is not installed or not
        // available.
        for (Iterator it = Confluence.getThemeManager().getAvailableThemeDescriptors().iterator(); it.hasNext();) {
            ThemeModuleDescriptor descriptor = (ThemeModuleDescriptor) it.next();
            if (descriptor.getCompleteKey().equals(aThemeKey)) return descriptor;
        }
        return null;
    }

    /** Given the theme key, get the default resource descriptor for a theme. */
    protected static ResourceDescriptor getThemeResourceDescriptor(String aThemeKey) {
        return getThemeResourceDescriptor(aThemeKey, THEME_RESOURCE_DESCRIPTOR_TAG);
    }

    /** Given theme key, get the given resource descriptor for a theme. */
    protected static ResourceDescriptor getThemeResourceDescriptor(String aThemeKey, String resourceName) {
        ThemeModuleDescriptor themeDescriptor = getThemeDescriptor(aThemeKey);
        if (themeDescriptor == null) return null;
        for (Iterator it = themeDescriptor.getResourceDescriptors().iterator(); it.hasNext();) {
            ResourceDescriptor resourceDescriptor = (ResourceDescriptor) it.next();
            // The match is exact, so the trailing slash in "theme/" and "themes/" is part of the
            // name.
            if (resourceDescriptor.getName().equals(resourceName)) return resourceDescriptor;
        }
        return null;
    }

    /**
     * Not all themes are in the theme.jar. If it is in the theme.jar, return the relative location to that theme's
     * theme directory. Otherwise, return an empty string.
     */
    protected static String getThemeResourceDescriptorLocation(String moduleKey) {
        // Only THEME_KEY has an embedded directory. Any other key gives "", which
        // getEmbeddedFileLocation returns unchanged.
        if (!THEME_KEY.equals(moduleKey)) return "";
        ResourceDescriptor resourceDescriptor = getThemeResourceDescriptor(moduleKey);
        if (resourceDescriptor == null) return "";
        return resourceDescriptor.getLocation();
    }

    /**
     * The location in the jar of the built-in themes resource of THEME_KEY, or an empty string if there is none.
     */
    protected static String getThemeResourceLocation() {
        ResourceDescriptor resourceDescriptor = getThemeResourceDescriptor(THEME_KEY,
                BUILT_IN_THEMES_RESOURCE_DESCRIPTOR_TAG);
        return (resourceDescriptor == null) ? "" : resourceDescriptor.getLocation();
    }

    /** Get the plugin for ThemePress. */
    public static Plugin getZenPlugin() {
        // Requires the THEME_KEY descriptor to be available, since getThemeDescriptor returns null
        // when it is not.
        return getThemeDescriptor(THEME_KEY).getPlugin();
    }

    /** Find the date that ThemePress was loaded. */
    public static Date getZenPluginLoaded() {
        return getZenPlugin().getDateLoaded();
    }

    /**
     * Return location to parsable files used by ThemePress.
     * 
     * @param moduleKey The ThemePress module key, which is THEME_KEY.
     * @return The path relative to the jar or server file system.
     */
    public static String parseFileLocation(String moduleKey) {
        // In developer mode this uses the Confluence install location, not the external location
        // that externalFileLocation picks.
        return ExternalDevelopmentMode.isDeveloperMode() ? ExternalDevelopmentMode.confluenceInstallFileLocation()
                : getEmbeddedFileLocation(moduleKey);
    }

    /** Url to the ThemePress render page. */
    public static String renderURL() {
        return Confluence.getContextPath() + RENDER_SERVLET_PATH;
    }

    /** Opens a stream for the given resource. Useful with reading file system and JAR. */
    public static InputStream themeResource(String aFilename) throws FileNotFoundException {
        // In developer mode the file is opened from disk, and a missing file throws
        // FileNotFoundException. Otherwise it is loaded from the classpath under the embedded
        // parse location.
        if (ExternalDevelopmentMode.isDeveloperMode()) return new FileInputStream(
                new File(getServerFileLocation(aFilename)));
        return ClassLoaderUtils.getResourceAsStream(getParseFileLocation() + "/" + aFilename,
                ThemeResourceServlet.class);
    }

    /** Return an input stream to a file that is in the themes directory inside the theme.jar. */
    public static InputStream themeResourceFromJar(String aFilename) throws FileNotFoundException {
        // Always reads from the jar, whatever the developer mode. If there is no "themes/"
        // descriptor, the location is "" and "a.vm" is looked up as "/a.vm".
        return ClassLoaderUtils.getResourceAsStream(getThemeResourceLocation() + "/" + aFilename,
                ThemeResourceServlet.class);
    }

    /** Like themeResource, but returns the contents of the input stream. */
    public static String themeResourceTextContents(String aFilename) {
        try {
            // FileNotFoundException is an IOException, so a missing file is also logged and ends
            // in "". Callers cannot tell it apart from an empty file.
            return BravelixFile.readInputStream(themeResource(aFilename));
        } catch (IOException ex) {
            BravelixLog.logError("Failed to read theme resource file: " + aFilename, ex);
        }
        return "";
    }

    /**
     * Return resources -- either files or resource URLs depending on whether we are in developer mode.
     * 
     * @param aLocation A path relative to the theme resource location.
     */
    public static List themeResources(String aLocation) throws IOException {
        if (ExternalDevelopmentMode.isDeveloperMode()) {

            File dir = new File(getServerFileLocation(aLocation));
            // A path that is not a directory, including a missing one, yields an empty list.
            // listFiles gives no guaranteed order.
            return dir.isDirectory() ? Arrays.asList(dir.listFiles()) : new ArrayList<>();

        } else {

            // Returns resource URLs rather than Files, one for every classpath entry that has this
            // path, so there may be more than one.
            Enumeration resources = ClassLoaderUtils.getResources(getParseFileLocation() + "/" + aLocation,
                    ThemeResourceServlet.class);
            return EnumerationUtils.toList(resources);

        }
    }
    
}
