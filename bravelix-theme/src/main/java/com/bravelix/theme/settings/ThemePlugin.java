/*
 * Installs, copies, zips, removes and edits theme plug-ins, each kept as a folder under the plugin
 * location, or under the external development directory in developer mode. Static methods resolve
 * a theme's folders (the theme folder holds images, which holds gradients and watermarks; it also
 * holds icons, and temp, which holds scratch and original) and keep a lazily built static map from
 * theme name to loaded instance. reloadThemes nulls that map, so the next lookup rescans disk.
 * Each instance wraps one theme folder, reads its defaults from theme.properties, rewrites single
 * properties in place and rebuilds icons, gradients and watermarks from the stored gradient and
 * opacity settings.
 */
package com.bravelix.theme.settings;

import com.atlassian.confluence.json.parser.JSONArray;
import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.json.parser.JSONObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.util.FileUtils;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.core.util.BravelixZipFile;
import com.bravelix.theme.draw.IconMaker;
import com.bravelix.theme.draw.LinearGradientMaker;
import com.bravelix.theme.draw.WatermarkMaker;
import com.bravelix.theme.util.ThemePress;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ThemePlugin extends ThemeProperties
{
    public static final String IMAGES_DIRECTORY = "images";
    public static final String ICONS_DIRECTORY = "icons";
    public static final String GRADIENTS_DIRECTORY = "gradients";
    public static final String WATERMARKS_DIRECTORY = "watermarks";
    public static final String TEMP_DIRECTORY = "temp";
    public static final String SCRATCH_DIRECTORY = "scratch";
    public static final String ORIGINAL_DIRECTORY = "original";
    public static final String GRADIENT_HEIGHT = "height";
    public static final String GRADIENT_WIDTH = "width";
    public static final String GRADIENT_START_PERCENT = "startPercent";
    public static final String GRADIENT_STOP_PERCENT = "stopPercent";
    public static final String GRADIENT_START_COLOR = "startRGB";
    public static final String GRADIENT_STOP_COLOR = "stopRGB";
    public static final String CSS_EXTRAS_ALL_MEDIA = "zenExtraCSSAllMedia";
    public static final String CSS_EXTRAS_PRINT_MEDIA = "zenExtraCSSPrintMedia";
    public static final String CSS_EXTRAS_IGNORE = "zenExtraCSSIgnore";
    public static final String CSS_EXTRAS_CREATE = "zenExtraCSSCreate";
    public static final String CSS_EXTRAS_REMOVE = "zenExtraCSSRemove";
    public static final String JAVASCRIPT_EXTRAS = "zenExtraJavascript";
    public static final String JAVASCRIPT_EXTRAS_IGNORE = "zenExtraJavascriptIgnore";
    public static final String JAVASCRIPT_EXTRAS_CREATE = "zenExtraJavascriptCreate";
    public static final String JAVASCRIPT_EXTRAS_REMOVE = "zenExtraJavascriptRemove";
    public static final String ZEN_EXTRA_FILES = "zenExtraFiles";
    public static final String FONTS_DIRECTORY = "fonts";
    public static final String TEMPLATE_THEME = "template";
    public static final String DEMO_THEME = "demo";
    /**
     * Themes shipped inside the plugin jar as "<name>.zip" resources; installBuiltInPlugins writes
     * and unpacks each one in this order.
     */
    public static final List<String> BUILT_IN_THEMES = Arrays.asList(
            DEMO_THEME, TEMPLATE_THEME
    );
    /**
     * Lowercase extensions only; every filter lowercases a file's extension before checking, so
     * "LOGO.PNG" and "logo.png" both count as images.
     */
    public static final List<String> IMAGE_EXTENSIONS = Arrays.asList(
            "png", "gif", "jpg"
    );

    /**
     * Null until first needed; getThemePlugins fills it from disk, and reloadThemes sets it back
     * to null so the next call rescans the theme folders.
     */
    protected static Map<String, ThemePlugin> themePlugins;

    /**
     * Apply theme settings from JSON-like string to theme on disk
     */
    public static void apply(String themeName, String themePropertiesJSON) throws IOException, JSONException
    {
        // The JSON is applied to the folder on disk through this instance; the map of loaded
        // plug-ins is only rebuilt afterwards, by reloadThemes.
        ThemePlugin theme = readTheme(themeName);

        JSONObject json = new JSONObject(themePropertiesJSON);
        for (Iterator<String> it = json.keys(); it.hasNext();)
        {
            // Keys come in whatever order JSONObject yields them; each non-file key causes its own
            // read and rewrite of theme.properties.
            String key = it.next();
            Object value = json.get(key);
            // The zenExtraFiles value is cast straight to a JSONObject, so it must be a JSON
            // object holding an array for each extra-file category.
            if (ZEN_EXTRA_FILES.equals(key))
                theme.writeZenExtraFiles((JSONObject) value);
            else if (CSS_EXTRAS_CREATE.equals(key) ||
                    JAVASCRIPT_EXTRAS_CREATE.equals(key) ||
                    CSS_EXTRAS_REMOVE.equals(key) ||
                    JAVASCRIPT_EXTRAS_REMOVE.equals(key))
            {
                // Ignore - handled by ZEN_EXTRA_FILES
            }
            else
            {
                // Every remaining value is stored as its toString form, so a JSON number 40
                // becomes "40" in theme.properties.
                theme.updateProperty(key, value.toString());
            }
        }
        // Regeneration runs on a newly read instance, built after all the property writes above,
        // followed by a map reset and a settings cache reset so later readers pick up the new
        // images and values.
        ThemePlugin.readTheme(themeName).regenerateAllImages();
        reloadThemes();
        ThemeSettingsCache.resetSettingsCache();
    }

    /**
     * Single-property variant: writes one property and resets the map and settings cache, but does
     * not regenerate any images.
     */
    public static void apply(String themeName, String property, String value)
        throws IOException
    {
        ThemePlugin theme = readTheme(themeName);
        theme.updateProperty(property, value);
        reloadThemes();
        ThemeSettingsCache.resetSettingsCache();
    }

    public static void backupOriginalIcons(String themeName) throws IOException
    {
        // The getter creates temp/original/icons if it is missing, so list() here sees an existing
        // directory.
        File backupDir = getIconsOriginalDirectory(themeName);
        // Copies only while the backup is empty, so the first backup is kept; copying again later
        // would replace the true originals with icons that regeneration has already altered.
        if (backupDir.list().length == 0)
            BravelixFile.copy(getIconsDirectory(themeName), backupDir);
    }

    public static void backupOriginalWatermarks(String themeName) throws IOException
    {
        // Same rule as for icons: the watermark backup is taken once, from the watermarks present
        // when the backup folder is still empty.
        File backupDir = getWatermarkOriginalDirectory(themeName);
        if (backupDir.list().length == 0)
            BravelixFile.copy(getWatermarkDirectory(themeName), backupDir);
    }

    public static void copy(String themeName, String newThemeName) throws Exception
    {
        copy(themeName, newThemeName, false);
    }

    /**
     * Without force, an existing target name aborts the copy; with force, the source folder is
     * copied over whatever is already at the target.
     */
    public static void copy(String themeName, String newThemeName, boolean force)
            throws Exception
    {
        if (!force && ThemeProperties.isInstalled(newThemeName))
            throw new Exception(newThemeName + " already exists");

        File sourceThemeFile = getThemeDirectory(themeName);
        File targetThemeFile = getThemeDirectory(newThemeName);
        BravelixFile.copy(sourceThemeFile, targetThemeFile);
        // The sprite file and the temp folder (scratch images and original backups) are dropped
        // from the copy, so the new theme starts without the source's generated or backed-up
        // files.
        BravelixFile.removeFile(new File(targetThemeFile, "sprite"));
        BravelixFile.removeFile(new File(targetThemeFile, TEMP_DIRECTORY));

        // The copy's bravelixThemeName is set to its folder name, then resetThemes reinstalls or
        // uninstalls plug-ins for the current mode and clears the map.
        ThemePlugin theme = new ThemePlugin(targetThemeFile);
        theme.updateProperty("bravelixThemeName", newThemeName);
        ThemePlugin.resetThemes();
    }

    public static void ensureGradientsFolder(String themeName)
            throws IOException
    {
        BravelixFile.ensurePathExists(getGradientsDirectory(themeName));
    }

    public static File getThemeDirectory()
    {
        // In developer mode every path below is resolved against the external development
        // directory instead of the installed plugin location.
        return ExternalDevelopmentMode.isDeveloperMode() ?
                getExternalDevelopmentThemesDirectory()
                : new File(ThemePress.getThemePluginLocation());
    }

    public static File getThemeDirectory(String themeName)
    {
        return new File(getThemeDirectory(), themeName);
    }

    /**
     * Same result as getThemeDirectory(themeName) joined with resourcePath, for example ("demo",
     * "icons") gives <theme dir>/demo/icons.
     */
    public static File getThemeFile(String themeName, String resourcePath) 
    {
        File themeLocation = new File(ThemePlugin.getThemeDirectory(), themeName);
        return new File(themeLocation, resourcePath);
    }

    protected static String getThemeName(File file)
    {
        // Drops the last four characters, meant for a ".zip" suffix: "demo.zip" gives "demo". A
        // name shorter than four characters throws StringIndexOutOfBoundsException.
        return file.getName().substring(0, file.getName().length() - 4);
    }

    protected static Map<String, ThemePlugin> getThemePlugins()
    {
        // Map of keys -> themeNames, values -> themePlugins
        if (themePlugins == null)
        {
            // The map is assigned before any theme loads, because loadPlugin puts into
            // getThemePlugins(); that inner call then sees a non-null map and returns it instead
            // of starting another scan.
            themePlugins = new HashMap<>();

            // If no plugins yet, install any built-ins
            if (getInstalledThemeFolders().isEmpty())
            {
                try
                {
                    // Built-ins are installed only when there are no theme folders at all; a
                    // failure is logged and the scan below still runs over whatever folders exist.
                    installBuiltInPlugins(false);
                }
                catch (Exception ex)
                {
                    BravelixLog.logError("Failed to install built-in themes from Zen.", ex);
                }
            }
            for (File file : getInstalledThemeFolders())
            {
                try
                {
                    // A theme that fails to load or validate is logged and left out of the map,
                    // and the other folders still load.
                    loadPlugin(file);
                }
                catch (Exception ex)
                {
                    BravelixLog.logError("Failed to process theme plug-in: "+
                            file.getName(), ex);
                }
            }
        }
        return themePlugins;
    }

    public static File getGradientLocation(String themeName, String imageName)
    {
        return new File(getGradientsDirectory(themeName), imageName);
    }

    public static List<String> getGradientNames(String themeName)
    {
        return getImageNames(getGradientsDirectory(themeName));
    }

    public static Map<String, LinearGradientMaker> getGradients(String themeName)
            throws IOException, JSONException
    {
        ThemePlugin themePlugin = readTheme(themeName);
        // Reads the "gradients" property of a freshly read instance and parses it, so the result
        // is an empty map when that property is unset.
        return themePlugin.gradientsFromJSON(themePlugin.getGradientJSON());
    }

    public static File getGradientsDirectory(String themeName)
    {
        return new File(getImageDirectory(themeName), GRADIENTS_DIRECTORY);
    }

    /**
     * Get location of an icon. If scratch is true, return location in
     * scratch icon folder instead of normal icons folder
     */
    public static File getIconLocation(String themeName, boolean scratch,
            String iconName) throws IOException
    {
        // Choosing the scratch folder creates temp/scratch/icons as a side effect, which is why
        // this can throw IOException.
        return new File(scratch ? getIconsScratchDirectory(themeName) :
            getIconsDirectory(themeName), iconName);
    }

    public static List<String> getIconNames(String themeName)
    {
        File iconDir = getIconsDirectory(themeName);

        // A theme without an icons folder yields an empty list instead of failing on list().
        if (!iconDir.exists())
            return new ArrayList<>();

        // Applies the same extension filter and case-insensitive sort as getImageNames(File), but
        // on the icons folder directly under the theme.
        String[] filenames =
                iconDir.list(new FilenameFilter()
                {
                    @Override
                    public boolean accept(File file, String filename)
                    {
                        filename = filename.toLowerCase();
                        // The extension comes from the lowercased name, so a match does not depend
                        // on the case of the file name on disk.
                        return getImageExtensions().contains(
                                BravelixFile.fileExtension(filename).toLowerCase());
                    }
                });
        List<String> imageNames = new ArrayList<>(new BravelixList(filenames));
        // Case-insensitive order puts "Arrow.gif" next to "arrow-hover.gif" rather than sorting
        // all capitals first.
        Collections.sort(imageNames, String.CASE_INSENSITIVE_ORDER);
        return imageNames;
    }

    public static File getIconsDirectory(String themeName)
    {
        return getThemeFile(themeName, ICONS_DIRECTORY);
    }

    public static File getIconsOriginalDirectory(String themeName)
            throws IOException
    {
        // Backups live under temp/original/icons; the folder is created on demand, so this getter
        // never returns a missing directory.
        File dir = new File(getOriginalDirectory(themeName), ICONS_DIRECTORY);
        BravelixFile.ensurePathExists(dir);
        return dir;
    }

    public static File getIconsScratchDirectory(String themeName)
            throws IOException
    {
        // Scratch copies live under temp/scratch/icons; like the other temp getters it creates the
        // folder before returning it.
        File dir = new File(getScratchDirectory(themeName), ICONS_DIRECTORY);
        BravelixFile.ensurePathExists(dir);
        return dir;
    }

    public static File getImageDirectory(String themeName)
    {
        return getThemeFile(themeName, IMAGES_DIRECTORY);
    }

    public static List<String> getImageExtensions()
    {
        return IMAGE_EXTENSIONS;
    }

    public static File getImageLocation(String themeName, String imageName)
    {
        return new File(getImageDirectory(themeName), imageName);
    }

    public static List<String> getImageNames(File aDirectory)
    {
        // A missing directory gives an empty list; only names with a png, gif or jpg extension are
        // returned, in case-insensitive order.
        if (!aDirectory.exists())
            return new ArrayList<>();

        String[] filenames =
                aDirectory.list(new FilenameFilter()
                {
                    @Override
                    public boolean accept(File file, String filename)
                    {
                        filename = filename.toLowerCase();
                        return getImageExtensions().contains(
                                BravelixFile.fileExtension(filename).toLowerCase());
                    }
                });
        List<String> imageNames = new ArrayList<>(new BravelixList(filenames));
        Collections.sort(imageNames, String.CASE_INSENSITIVE_ORDER);
        return imageNames;
    }

    public static List<String> getImageNames(String themeName)
    {
        return getImageNames(getImageDirectory(themeName));
    }

    /**
     * @param aDirectory Where image files are located
     * @return A map of image names to java.awt.Image objects
     */
    public static Map<String, Image> getImages(File aDirectory)
    {
        // Keys are file names in sorted order of insertion, values the decoded images; the map
        // itself is a HashMap, so iteration order is not kept.
        Map<String, Image> images = new HashMap<>();

        if (!aDirectory.exists())
            return images;

        String[] filenames =
                aDirectory.list(new FilenameFilter()
                {
                    @Override
                    public boolean accept(File file, String filename)
                    {
                        filename = filename.toLowerCase();
                        return getImageExtensions().contains(
                                BravelixFile.fileExtension(filename).toLowerCase());
                    }
                });
        List<String> imageNames = new ArrayList<>(new BravelixList(filenames));
        Collections.sort(imageNames, String.CASE_INSENSITIVE_ORDER);
        for (String name : imageNames)
        {
            File imageFile = new File(aDirectory, name);
            try
            {
                // ImageIO.read returns null when no reader recognises the file, so a file with an
                // image extension but unknown content is stored with a null value.
                Image image = ImageIO.read(imageFile);
                images.put(name, image);
            }
            catch (IOException ex)
            {
                // Not a readable image
            }
        }
        return images;
    }

    public static Map<String, Image> getImages(String themeName)
    {
        return getImages(getImageDirectory(themeName));
    }

    protected static List<File> getInstalledThemeFolders()
    {
        List<File> files = new ArrayList<>();

        // Only visible subdirectories count as installed themes: plain files such as the
        // downloaded ".zip" archives and names starting with "." are skipped.
        File pluginDirectory = getThemeDirectory();
        for (File file : pluginDirectory.listFiles())
        {
            if (file.isDirectory() && !file.getName().startsWith("."))
                files.add(file);
        }
        return files;
    }

    public static File getOriginalDirectory(String themeName) throws IOException
    {
        // temp/original holds the untouched icons and watermarks used by the restore steps in
        // regenerateIcons and regenerateWatermarks.
        File dir = new File(getTempDirectory(themeName), ORIGINAL_DIRECTORY);
        BravelixFile.ensurePathExists(dir);
        return dir;
    }

    public static ThemePlugin getPlugin(String themeName)
    {
        // Lookup goes through getThemePlugins, so the first call after a reset rescans and
        // validates every theme folder.
        return getThemePlugins().get(themeName);
    }

    public static List<String> getPluginThemeNames()
    {
        return new ArrayList<>(getThemePlugins().keySet());
    }

    public static File getPluginThemeZipFile(String themeName)
    {
        // Adds ".zip" only when it is missing: "demo" and "demo.zip" both give demo.zip. The
        // archive always sits in the plugin location, even in developer mode.
        String filename = themeName +
                (themeName.endsWith(".zip") ? "" : ".zip");
        return new File(ThemePress.getThemePluginLocation(), filename);
    }

    public static String getCurrentPropertyValue(String themeName, String property)
            throws IOException
    {
        // Reads a fresh instance from disk each time, so the value reflects theme.properties as it
        // is now, not the cached plug-in map.
        return readTheme(themeName).get(property);
    }

    public static File getScratchDirectory(String themeName) throws IOException
    {
        // temp/scratch holds work-in-progress images selected by the scratch flag of
        // getIconLocation and getWatermarkLocation.
        File dir = new File(getTempDirectory(themeName), SCRATCH_DIRECTORY);
        BravelixFile.ensurePathExists(dir);
        return dir;
    }

    public static File getTempDirectory(String themeName) throws IOException
    {
        File dir = ThemePlugin.getThemeFile(themeName, TEMP_DIRECTORY);
        BravelixFile.ensurePathExists(dir);
        return dir;
    }

    public static File getWatermarkDirectory(String themeName)
    {
        return new File(getImageDirectory(themeName), WATERMARKS_DIRECTORY);
    }

    /**
     * Get location of a watermark. If scratch is true, return location in
     * scratch watermark folder instead of normal watermark folder
     */
    public static File getWatermarkLocation(String themeName,
                       boolean scratch, String watermarkName) throws IOException 
    {
        // As with icons, choosing scratch creates temp/scratch/watermarks before the location is
        // returned.
        return new File(
            scratch ? getWatermarkScratchDirectory(themeName) :
                      getWatermarkDirectory(themeName), watermarkName);
    }

    public static List<String> getWatermarkNames(String themeName)
    {
        return getImageNames(getWatermarkDirectory(themeName));
    }

    public static File getWatermarkOriginalDirectory(String themeName)
            throws IOException
    {
        File dir = new File(getOriginalDirectory(themeName), WATERMARKS_DIRECTORY);
        BravelixFile.ensurePathExists(dir);
        return dir;
    }

    public static Map<String, Image> getWatermarks(String themeName)
    {
        return getImages(getWatermarkDirectory(themeName));
    }

    public static File getWatermarkScratchDirectory(String themeName) throws IOException
    {
        File dir = new File(getScratchDirectory(themeName), WATERMARKS_DIRECTORY);
        BravelixFile.ensurePathExists(dir);
        return dir;
    }

    public static void installBuiltInPlugins(boolean reinstall) throws Exception
    {
        // Only install if we are not in developer mode
        if (ExternalDevelopmentMode.isDeveloperMode())
            return;

        for (String theme : BUILT_IN_THEMES)
        {
            // Each built-in is written as "<name>.zip" into the plugin location and unpacked next
            // to it, replacing any folder of the same name.
            File outputFile = new File(ThemePress.getThemePluginLocation(),
                    theme + ".zip");
            // On reinstall only built-ins whose archive is still present are refreshed, so a
            // built-in that was removed is not brought back; a first install writes all of them.
            if (reinstall && !outputFile.exists())
                continue;

            BravelixLog.log("Installing theme: " + theme);
            InputStream inputStream = ThemeResourceServlet.themeResourceFromJar(theme + ".zip");
            BravelixFile.writeInputStream(inputStream, outputFile);
            unpackPlugin(outputFile);
        }
    }

    public static boolean isPlugin(String themeName)
    {
        return getPlugin(themeName) != null;
    }

    public static void loadPlugin(File theme) throws Exception
    {
        try
        {
            // Validation runs before the put, so an invalid theme never reaches the map; the error
            // is logged here and rethrown to the caller, which may log it again.
            ThemePlugin candidate = new ThemePlugin(theme);
            candidate.validateThemePlugin();
            getThemePlugins().put(candidate.getThemeName(), candidate);
        }
        catch (Exception ex)
        {
            BravelixLog.logError("Unable to process theme plugin "+
                    theme.getName(), ex);
            throw ex;
        }
    }

    /**
     * fileList holds "from/to" pairs separated as in the lists in updateTheme; each file is
     * renamed from sourceDir into targetDir under the second name.
     */
    protected static void moveFiles(String fileList, File sourceDir,
            File targetDir)
    {
        for (String filenames : BravelixString.split(fileList))
        {
            try
            {
                // "toolbar-hide-on.png/toolbar-hide-hover.png" yields from "toolbar-hide-on.png"
                // and to "toolbar-hide-hover.png".
                List<String> fromTo = BravelixString.split(filenames, "/");
                // renameTo reports failure only through its return value, which is not checked, so
                // a pair whose source file is absent is simply skipped.
                new File(sourceDir, fromTo.get(0)).renameTo(
                        new File(targetDir, fromTo.get(1)));
            }
            catch (Exception ex)
            {
                // Ignore errors
            }
        }
    }

    public static ThemePlugin readTheme(String themeName) throws IOException
    {
        File themeFile = ThemePlugin.getThemeDirectory(themeName);
        return new ThemePlugin(themeFile);
    }

    public static void removePlugin(String themeName)
    {
        // Order matters: the entry leaves the map, then the archive and the unpacked folder are
        // deleted, and finally resetThemes rebuilds state from what remains on disk.
        getThemePlugins().remove(themeName);
        File zip = getPluginThemeZipFile(themeName);
        zip.delete();

        removeUnpackedPlugin(themeName);
        resetThemes();
    }

    public static void removeUnpackedPlugin(String themeName)
    {
        // Always uses the installed plugin location, not the developer-mode directory.
        FileUtils.deleteDir(new File(ThemePress.getThemePluginLocation(), themeName));
    }

    public static void resetThemes()
    {
        try
        {
            // Leaving developer mode reinstalls whichever built-in archives exist; entering it
            // deletes the whole installed plugin location.
            if (ExternalDevelopmentMode.isDeveloperMode())
                uninstallAllPlugins();
            else
                installBuiltInPlugins(true);
        }
        catch (Exception ex)
        {
            BravelixLog.logError("Failed to "+
                (ExternalDevelopmentMode.isDeveloperMode() ? "uninstall" :
                                                             "install") +
                " theme plug-ins after developer settings changed.");
        }
        // The map is cleared even when the install or uninstall above fails, so the next lookup
        // reflects the disk.
        reloadThemes();
    }

    public static void restoreIconsFromBackup(String themeName)
        throws IOException
    {
        File backupDir = getIconsOriginalDirectory(themeName);
        // Copies the backup over the live icons folder; icons with no backup counterpart are left
        // in place.
        BravelixFile.copy(backupDir, getIconsDirectory(themeName));
    }

    public static List<Space> spacesUsingTheme(String themeName)
    {
        List spaces = new ArrayList();
        // A theme that is not installed short-circuits to an empty list without scanning every
        // space.
        if (!ThemeProperties.isInstalled(themeName))
            return spaces;

        for (Space space : Confluence.getAllSpaces())
        {
            if (BravelixThemeSettings.isUsingTheme(space.getKey(), themeName))
                spaces.add(space);
        }
        return spaces;
    }

    public static void uninstallAllPlugins()
    {
        // Deletes the entire installed plugin location, including every archive and unpacked
        // theme, not just the built-ins.
        FileUtils.deleteDir(new File(ThemePress.getThemePluginLocation()));
    }

    public static void unpackPlugin(File themeZipFilePath) throws Exception
    {
        try
        {
            // The theme name comes from the archive name, and the archive is unpacked into a
            // sibling folder with that name: demo.zip goes to demo/.
            String themeName = getThemeName(themeZipFilePath);
            BravelixZipFile zip = new BravelixZipFile(themeZipFilePath, new File(
                    themeZipFilePath.getParent(), themeName));
            // The old folder is deleted before extraction so files missing from the new archive do
            // not linger from an earlier version.
            removeUnpackedPlugin(themeName);
            zip.extractAll();
            ThemePlugin candidate = new ThemePlugin(zip.getTargetDirectory());
            candidate.validateThemePlugin();
            // After validation passes, bravelixThemeName is overwritten with the folder name so
            // the property and the folder always agree.
            candidate.updateProperty("bravelixThemeName", themeName);

            // Migrates the older layout, moving known images into icons and watermarks and
            // deleting retired files.
            ThemePlugin.updateTheme(themeName);
        }
        catch (IOException ex)
        {
            BravelixLog.logError("Unable to process theme plugin "+
                    getThemeName(themeZipFilePath), ex);
            throw ex;
        }
    }

    public static void updateTheme(String themeName) throws IOException
    {
        // Most pairs keep their name; a few rename, for example
        // "comment-bubble_double.gif/bubble-double.gif" moves that file into icons as
        // bubble-double.gif.
        final String moveImagesToIcons = "add-page-hover.gif/add-page-hover.gif "
                + "add-page.gif/add-page.gif check-hover.gif/check-hover.gif "
                + "check.gif/check.gif content-hover.gif/content-hover.gif "
                + "content.gif/content.gif edit-pencil-hover.gif/edit-pencil-hover.gif "
                + "edit-pencil.gif/edit-pencil.gif edit-title-hover.gif/edit-title-hover.gif "
                + "edit-title.gif/edit-title.gif expando-hover.gif/expando-hover.gif "
                + "expando-reverse-hover.gif/expando-reverse-hover.gif "
                + "expando-reverse.gif/expando-reverse.gif expando.gif/expando.gif "
                + "gear-hover.gif/gear-hover.gif gear.gif/gear.gif left-arrow-hover.gif/left-arrow-hover.gif "
                + "left-arrow.gif/left-arrow.gif master-hover.gif/master-hover.gif "
                + "master.gif/master.gif no-access-hover.gif/no-access-hover.gif "
                + "no-access.gif/no-access.gif non-master-hover.gif/non-master-hover.gif "
                + "non-master.gif/non-master.gif page-hover.gif/page-hover.gif page.gif/page.gif "
                + "pencil-outline.gif/pencil-outline.gif pencil.gif/pencil.gif people-hover.gif/people-hover.gif "
                + "people.gif/people.gif right-arrow-hover.gif/right-arrow-hover.gif "
                + "right-arrow.gif/right-arrow.gif section-hover.png/section-hover.png "
                + "section.png/section.png share-hover.gif/share-hover.gif share.gif/share.gif "
                + "star-hover.gif/star-hover.gif star.gif/star.gif toolbar-hide-on.png/toolbar-hide-hover.png "
                + "toolbar-hide.png/toolbar-hide.png toolbar-show-on.png/toolbar-show-hover.png "
                + "toolbar-show.png/toolbar-show.png trash-hover.gif/trash-hover.gif "
                + "trash.gif/trash.gif watch-hover.gif/watch-hover.gif watch.gif/watch.gif "
                + "wizard-cancel_hover.gif/wizard-cancel-hover.gif wizard-cancel.gif/wizard-cancel.gif "
                + "dropdown.gif/dropdown.gif dropdown-hover.gif/dropdown-hover.gif pencil-comments.gif/pencil-comments.gif "
                + "remove-comments.gif/remove-comments.gif "
                + "reply-comments.gif/reply-comments.gif "
                + "rss-feed.gif/rss-feed.gif "
                + "tree-closed.gif/tree-closed.gif "
                + "tree-leaf.gif/tree-leaf.gif "
                + "tree-open.gif/tree-open.gif "
                + " comment-bubble_single.gif/bubble-single.gif "
                + "comment-bubble_double.gif/bubble-double.gif";

        // These moves, like the watermarks folder itself, happen only when the version check below
        // passes; otherwise the files stay in images.
        final String moveImagesToWatermarks =
                "draft.gif/draft.png "
                + "historical.png/historical.png "
                + "master-draft.png/master-draft.png "
                + "master-watermark.png/master-watermark.png";

        // Plain names rather than pairs; each is deleted from the images folder.
        final String removeImages = "cancel.gif cancel-hover.gif arrow-right.gif "
                + "blog-divider.gif bottom-shadow.png left.gif marker.gif "
                + "spinner.gif tack.png tack-on.png";

        // Deleted from the icons folder after the moves have run, so files moved into icons under
        // these names are removed as well.
        final String removeIcons = "wizard-cancel.gif wizard-cancel-hover.gif";

        File iconDir = ThemePlugin.getIconsDirectory(themeName);
        BravelixFile.ensurePathExists(iconDir);

        File watermarkDir = ThemePlugin.getWatermarkDirectory(themeName);

        // Only look for watermarks in version 5.2 and later
        if (ThemePress.isBravelixVersionAtLeast("5.2"))
            BravelixFile.ensurePathExists(watermarkDir);

        File imageDir = ThemePlugin.getImageDirectory(themeName);

        // Images are moved into icons before the deletions below run.
        ThemePlugin.moveFiles(moveImagesToIcons, imageDir, iconDir);

        if (ThemePress.isBravelixVersionAtLeast("5.2"))
            ThemePlugin.moveFiles(moveImagesToWatermarks, imageDir, watermarkDir);

        for (String filename : BravelixString.split(removeImages))
        {
             BravelixFile.removeFile(new File(imageDir, filename));
        }
        for (String filename : BravelixString.split(removeIcons))
        {
            BravelixFile.removeFile(new File(iconDir, filename));
        }
    }

    public static void uploadThemePlugin(File pluginFile) throws Exception
    {
        uploadThemePlugin(pluginFile, pluginFile.getName());
    }

    public static void uploadThemePlugin(File pluginFile, String filename)
            throws Exception
    {
        // The theme name is the upload's file name without its extension, so "blue.zip" replaces
        // any existing theme called "blue".
        String themeName = BravelixFile.nameWithoutExtension(filename);
        // Any existing plug-in with that name (map entry, archive and folder) is removed before
        // the new archive is moved into place and unpacked.
        removePlugin(themeName);
        File themeFile = getPluginThemeZipFile(themeName);
        pluginFile.renameTo(themeFile);
        unpackPlugin(themeFile);
    }

    public static File zipThemeContents(String themeName) throws Exception
    {
        // The theme is staged in a Confluence temp folder named after the theme, so files can be
        // stripped there without touching the live theme.
        File destination = BravelixFile.getConfluenceTempDirectoryPath(themeName);
        BravelixFile.copy(getThemeDirectory(themeName), destination);

        // Don't include sprite file or temp directory
        BravelixFile.removeFile(new File(destination, "sprite"));
        BravelixFile.removeFile(new File(destination, ThemePlugin.TEMP_DIRECTORY));

        File zipFile = BravelixFile.getConfluenceTempDirectoryPath(themeName + ".zip");
        // After zipping, the staging copy is deleted and only the archive "<name>.zip" in the temp
        // folder is left for the caller.
        BravelixZipFile.createZipFile(destination, zipFile);
        BravelixFile.removeFile(destination);
        return zipFile;
    }
    
    
    // Instance variables and methods

    protected File themeFolder;
    /**
     * Declared here alongside themeFolder, but not read or assigned by any code in this class.
     */
    protected ThemeProperties properties;

    /**
     * The folder's own name is passed to ThemeProperties as the theme name, and themeFolder
     * anchors every instance path lookup.
     */
    public ThemePlugin(File themeFolder) throws IOException
    {
        super(themeFolder.getName());
        this.themeFolder = themeFolder;
    }

    public File absolutePath(String filePath) 
    {
        // Resolves filePath relative to this instance's folder, unlike the static getters, which
        // resolve against the current theme directory.
        return new File(getThemeFolder(), filePath);
    }

    /**
     * Override default loading settings for the plugin from
     * theme.properties
     */
    @Override
    protected Map defaultSettings()
    {
        try
        {
            // Loads theme.properties from this instance's own folder, then resolves properties
            // that refer to other properties in the same file.
            String fileContents =
                BravelixFile.readInputStream(new FileInputStream(absolutePath("theme.properties")));
                
            return resolveSelfReferencingProperties(fileContents);
        }
        catch (FileNotFoundException ex)
        {
            BravelixLog.logError("Failed to read theme settings from file: "+
                    getPropertiesFile(), ex);
            return new Properties();
        }
        catch (IOException ex)
        {
            BravelixLog.logError("Failed to read theme settings from file: "+
                    getPropertiesFile(), ex);
            return new Properties();
        }
    }

    protected File getBadlyZippedThemeLocation() 
    {
        // Finds the first subdirectory holding theme.properties, which is the shape of an archive
        // that zipped the enclosing folder; the result is null when none has one.
        for (File location : getThemeFolder().listFiles())
        {
            if (location.isDirectory())
            {
                File props = new File(location, "theme.properties");
                if (props.exists())
                    return location;
            }
        }
        return null;
    }

    protected File getThemeFile(String fileName, boolean isDirectory)
    {
        File file = new File(getThemeFolder(), fileName);
        // Returns null when the entry is missing or of the wrong kind: a directory called
        // theme.properties yields null when asked for with isDirectory false.
        return (file.exists() && file.isDirectory() == isDirectory) ? file : null;
    }

    protected File getThemeFolder()
    {
        return themeFolder;
    }

    protected File getThemeFontsPath()
    {
        return getThemeFile(FONTS_DIRECTORY, true);
    }

    public File getThemeIconsPath()
    {
        return getThemeFile("icons", true);
    }

    public File getThemeImagesPath()
    {
        return getThemeFile("images", true);
    }

    protected File getThemePropertiesPath()
    {
        return getThemeFile("theme.properties", false);
    }

    /**
     * Raw JSON text of the "gradients" property, parsed by gradientsFromJSON.
     */
    protected String getGradientJSON()
    {
        return get("gradients");
    }

    protected String getHoverGradientStart()
    {
        return get("hoverGradientStart");
    }

    protected String getHoverGradientStop()
    {
        return get("hoverGradientStop");
    }

    protected int getHoverOpacity()
    {
        return getInteger("hoverOpacity");
    }

    protected String getIconGradientStart()
    {
        return get("iconGradientStart");
    }

    protected String getIconGradientStop()
    {
        return get("iconGradientStop");
    }

    protected int getIconOpacity()
    {
        return getInteger("iconOpacity");
    }

    protected String getWatermarkGradientStart()
    {
        return get("watermarkGradientStart");
    }

    protected String getWatermarkGradientStop()
    {
        return get("watermarkGradientStop");
    }

    protected int getWatermarkOpacity()
    {
        return getInteger("watermarkOpacity");
    }

    protected Map<String, LinearGradientMaker> gradientsFromJSON(String gradientsJSON)
            throws JSONException
    {
        Map<String, LinearGradientMaker> gradients = new HashMap<>();

        // An unset gradients property gives an empty map, so regenerateGradients then writes
        // nothing.
        if (!BravelixString.isSet(gradientsJSON))
            return gradients;

        // Example: {"bar.png":{"height":30,"width":1,"startPercent":0,"stopPercent":100,...}}
        // gives one entry, bar.png, whose maker draws a 30 by 1 gradient running from 0 to 100
        // percent.
        JSONObject json = new JSONObject(gradientsJSON);

        for (Iterator<String> it = json.keys(); it.hasNext();)
        {
            String filename = it.next();
            JSONObject specs = json.getJSONObject(filename);
            LinearGradientMaker maker = new LinearGradientMaker(
                    specs.getInt(GRADIENT_HEIGHT), specs.getInt(GRADIENT_WIDTH),
                    specs.getInt(GRADIENT_START_PERCENT), 
                    specs.getInt(GRADIENT_STOP_PERCENT),
                    specs.getString(GRADIENT_START_COLOR),
                    specs.getString(GRADIENT_STOP_COLOR));
            gradients.put(filename, maker);
        }
        return gradients;
    }

    public void regenerateAllImages() throws IOException, JSONException
    {
        // Icons, then gradients, then watermarks; each step reads its own properties, so no step
        // depends on another's output.
        regenerateIcons();
        regenerateGradients();
        regenerateWatermarks();
    }

    public void regenerateGradients() throws IOException, JSONException
    {
        // The gradients folder is created first so makeGradient has somewhere to write.
        ensureGradientsFolder(getThemeName());
        Map<String, LinearGradientMaker> gradients = gradientsFromJSON(getGradientJSON());
        File gradientsDirectory = getGradientsDirectory(getThemeName());
        for (String imageName : gradients.keySet())
        {
            // Every file name is checked by fileInDirectory, so a key such as "../x.png" throws
            // IOException and stops the gradients not yet written.
            gradients.get(imageName).makeGradient(
                fileInDirectory(gradientsDirectory, imageName));
        }
    }

    public void regenerateIcons() throws IOException
    {
        // Icons are generated first; the restore step below then overwrites the generated files
        // for any gradient that is only partly set.
        IconMaker.createIcons(getThemeName(), getIconGradientStart(),
                getIconGradientStop(), getIconOpacity(),
                getHoverGradientStart(), getHoverGradientStop(),
                getHoverOpacity(), false);

        // Both ends of a gradient must be set for it to apply: with iconGradientStart set but
        // iconGradientStop empty, non-hover icons are restored from backup.
        boolean restoreIcons = !BravelixString.isSet(getIconGradientStart()) ||
                               !BravelixString.isSet(getIconGradientStop());

        boolean restoreHovers = !BravelixString.isSet(getHoverGradientStart()) ||
                                !BravelixString.isSet(getHoverGradientStop());

        if (restoreIcons || restoreHovers)
        {
            File themeIconDir = getIconsDirectory(getThemeName());
            for (File iconFile : getIconsOriginalDirectory(getThemeName()).listFiles())
            {
                // Only image files are restored; names containing "-hover" follow the hover
                // setting and all others the icon setting, so gear-hover.gif returns only when the
                // hover gradient is incomplete.
                if (IMAGE_EXTENSIONS.contains(BravelixFile.fileExtension(iconFile).toLowerCase()) &&
                   ((restoreIcons && !iconFile.getName().contains("-hover")) ||
                    (restoreHovers && iconFile.getName().contains("-hover"))))
                {
                    File target = new File(themeIconDir, iconFile.getName());
                    // Called on the target before the backup is copied over it.
                    IconMaker.removeIconsWithRoot(target);
                    BravelixFile.copy(iconFile, target);
                }
            }
        }
    }

    public void regenerateWatermarks() throws IOException
    {
        // As with icons: watermarks are generated first, then replaced by the originals when
        // either gradient end is unset.
        WatermarkMaker.createWatermarks(getThemeName(), getWatermarkGradientStart(),
                getWatermarkGradientStop(), getWatermarkOpacity(), false);

        boolean restoreWatermarks = !BravelixString.isSet(getWatermarkGradientStart()) ||
                               !BravelixString.isSet(getWatermarkGradientStop());

        if (restoreWatermarks)
        {
            File themeWatermarkDir = getWatermarkDirectory(getThemeName());
            // Every image file in temp/original/watermarks is copied back over the live watermark
            // of the same name.
            for (File watermarkFile : getWatermarkOriginalDirectory(getThemeName()).listFiles())
            {
                if (IMAGE_EXTENSIONS.contains(BravelixFile.fileExtension(watermarkFile).toLowerCase()) &&
                        restoreWatermarks)
                {
                    File target = new File(themeWatermarkDir, watermarkFile.getName());
                    IconMaker.removeIconsWithRoot(target);
                    BravelixFile.copy(watermarkFile, target);
                }
            }
        }
    }

    public static void reloadThemes()
    {
        // Only clears the map; the next getThemePlugins call reloads every theme folder.
        themePlugins = null;
    }

    public void updateProperty(String property, String value) throws IOException
    {
        String properties = BravelixFile.readFile(getThemePropertiesPath());
        // The pattern anchors at a line start and needs optional spaces and then "=" right after
        // the name, so "hoverOpacity" matches "hoverOpacity = 40" but not "hoverOpacityMax=1" or
        // "#hoverOpacity=1".
        String regex = "^" + Pattern.quote(property) + "\\s*=[^\\n]*";
        // MULTILINE makes "^" match after every newline, so the property can sit on any line of
        // the file.
        Matcher propertyMatcher = Pattern.compile(regex, Pattern.MULTILINE).matcher(properties);
        // Only the first match is rewritten; quoteReplacement keeps "$" or "\" in the value
        // literal instead of treating them as group references.
        if (propertyMatcher.find())
            properties = propertyMatcher.replaceFirst(Matcher.quoteReplacement(property + "=" + value));
        else
            properties += System.getProperty("line.separator") + property + "=" + value;
        BravelixFile.write(properties, getThemePropertiesPath());
    }

    protected void validateThemePlugin() throws Exception
    {
        // Appended to both error messages, because a missing theme.properties or images folder
        // usually means the archive wrapped an extra directory.
        String help = " Make sure you zip only the theme.properties file and the "+
                "images and fonts folders, and not the directory that contains them.";
        // The file must exist and be a regular file; a directory with that name counts as missing.
        if (getThemePropertiesPath() == null)
        {
            BravelixLog.logError("Missing theme.properties file in theme plug-in: "+
                    getThemeName());
            throw new Exception(getThemeName() + " is missing the theme.properties file."+
                    help);
        }
        List<String> taken = new ArrayList<>();
        for (File themeFile : getInstalledThemeFolders())
        {
            String themeName = themeFile.getName();
            // Throws only when a folder name seen earlier in the scan appears again and equals
            // this theme's name.
            if (taken.contains(themeName) && getThemeName().equals(themeName))
            {
                BravelixLog.logError("Found duplicate theme named: " + themeName);
                throw new Exception(themeName + " is already used by another theme.");
            }
            taken.add(themeName);
        }
        // An images directory is required; icons, fonts and the other folders are optional here.
        if (getThemeImagesPath() == null)
        {
            BravelixLog.logError("Missing images folder in theme plug-in: "+
                    getThemeName());
            throw new Exception(getThemeName() + " is missing the images folder."+
                    help);
        }
    }

    protected void writeZenExtraFiles(JSONObject filesJSON) throws JSONException, IOException
    {
        // CSS categories are handled before script categories, and within each the removals run
        // last, so a file named in both a create list and a remove list ends up deleted.
        writeZenExtraFiles(CSS_EXTRAS_ALL_MEDIA, "css", filesJSON);
        writeZenExtraFiles(CSS_EXTRAS_PRINT_MEDIA, "css", filesJSON);
        writeZenExtraFiles(CSS_EXTRAS_IGNORE, "css", filesJSON);
        writeZenExtraFiles(CSS_EXTRAS_CREATE, "css", filesJSON);
        removeZenExtraFiles(CSS_EXTRAS_REMOVE, "css", filesJSON);

        writeZenExtraFiles(JAVASCRIPT_EXTRAS, "scripts", filesJSON);
        writeZenExtraFiles(JAVASCRIPT_EXTRAS_IGNORE, "scripts", filesJSON);
        writeZenExtraFiles(JAVASCRIPT_EXTRAS_CREATE, "scripts", filesJSON);
        removeZenExtraFiles(JAVASCRIPT_EXTRAS_REMOVE, "scripts", filesJSON);
    }

    protected void removeZenExtraFiles(String category, String directoryName, JSONObject filesJSON) throws JSONException, IOException
    {
        // Each entry in the category array only needs a "filename"; the file is deleted from the
        // css or scripts folder of this theme.
        JSONArray files = filesJSON.getJSONArray(category);
        for (int i = 0; i < files.length(); i++)
        {
            JSONObject file = files.getJSONObject(i);
            String filename = file.getString("filename");
            File directory = new File(getThemeFolder(), directoryName);
            BravelixFile.removeFile(fileInDirectory(directory, filename));
        }
    }

    private static File fileInDirectory(File directory, String filename) throws IOException
    {
        File file = new File(directory, filename);
        // The trailing separator matters: for a directory "/t/css", a sibling "/t/css2/a.css"
        // would otherwise pass the prefix test.
        String base = directory.getCanonicalPath() + File.separator;
        // Canonical paths resolve "..": the directory "/t/css" with the name "../theme.properties"
        // becomes "/t/theme.properties", which fails the check and throws.
        if (!file.getCanonicalPath().startsWith(base))
            throw new IOException("File name is outside of the " + directory.getName() + " folder: " + filename);
        return file;
    }

    protected void writeZenExtraFiles(String category, String directoryName, JSONObject filesJSON) throws JSONException, IOException
    {
        // Each entry supplies "filename" and "contents"; the file is created or overwritten with
        // the full contents.
        JSONArray files = filesJSON.getJSONArray(category);
        for (int i = 0; i < files.length(); i++)
        {
            JSONObject file = files.getJSONObject(i);
            String filename = file.getString("filename");
            String contents = file.getString("contents");
            File directory = new File(getThemeFolder(), directoryName);
            // The path is checked before the folder is created, so a rejected name leaves nothing
            // new on disk.
            File target = fileInDirectory(directory, filename);
            BravelixFile.ensurePathExists(directory);
            BravelixFile.write(contents, target);
        }
    }
}
