/*
 * Stand-in for Confluence: loads the seed content from the classpath folder standin/seed: settings.properties
 * (siteTitle, siteHomePage), users.properties (groups and their members, users' properties), and a folder per space key with space.properties (name, description; theme, the complete
 * key of the theme module the space uses; bandana.<key>, a Bandana value of the space) and one .xml
 * file per page or blog post, in storage format after a header comment of "name: value" lines:
 * title, parent (a title), home (true for the space's home page), labels (space separated),
 * type (blogpost), date (yyyy-MM-dd, a blog post's), viewers (space separated users or groups that alone may view it),
 * favourites (space separated users who marked it as a favourite),
 * attachments (space separated names of files in the space's folder, attached to the page).
 * Each space gives confluence-users every space permission but its administration, and anonymous users viewing.
 */
package standin;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.FavouriteManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerContext;
import com.atlassian.user.GroupManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class Seed {
    static final String FOLDER = "standin/seed/";

    static void load(ContainerContext container) throws Exception {
        SpaceManager spaceManager = (SpaceManager) container.getComponent("spaceManager");
        PageManager pageManager = (PageManager) container.getComponent("pageManager");
        LabelManager labelManager = (LabelManager) container.getComponent("labelManager");
        AttachmentManager attachmentManager = (AttachmentManager) container.getComponent("attachmentManager");
        PermissionManager permissionManager = (PermissionManager) container.getComponent("permissionManager");
        SpacePermissionManager spacePermissionManager = (SpacePermissionManager) container.getComponent("spacePermissionManager");
        FavouriteManager favouriteManager = (FavouriteManager) container.getComponent("favouriteManager");
        UserAccessor userAccessor = (UserAccessor) container.getComponent("userAccessor");
        AuthenticatedUserThreadLocal.set(userAccessor.getUser("admin"));
        try {
            TreeSet<String> files = list();
            Properties settings = properties("settings.properties");
            Settings globalSettings = ((SettingsManager) container.getComponent("settingsManager")).getGlobalSettings();
            globalSettings.setSiteTitle(settings.getProperty("siteTitle", globalSettings.getSiteTitle()));
            globalSettings.setSiteHomePage(settings.getProperty("siteHomePage"));
            users(container, properties("users.properties"));
            for (String file : files) {
                if (!file.endsWith("/space.properties")) continue;
                String key = file.substring(0, file.indexOf('/'));
                Properties properties = properties(file);
                Space space = spaceManager.createSpace(key, properties.getProperty("name"), properties.getProperty("description"),
                        AuthenticatedUserThreadLocal.get());
                ((ThemeManager) container.getComponent("themeManager")).setSpaceTheme(key, properties.getProperty("theme"));
                for (String name : properties.stringPropertyNames()) {
                    if (name.startsWith("bandana.")) ((BandanaManager) container.getComponent("bandanaManager"))
                            .setValue(new ConfluenceBandanaContext(space), name.substring("bandana.".length()), properties.getProperty(name));
                }
                for (String type : SpacePermission.GENERIC_SPACE_PERMISSIONS) {
                    if (!type.equals(SpacePermission.ADMINISTER_SPACE_PERMISSION)) {
                        spacePermissionManager.savePermission(type, space, ContentSetup.USERS_GROUP, null);
                    }
                }
                spacePermissionManager.savePermission(SpacePermission.VIEWSPACE_PERMISSION, space, null, null);

                List<AbstractPage> pages = new ArrayList<>();
                List<Map<String, String>> headers = new ArrayList<>();
                for (String pageFile : files.subSet(key + "/", key + "/\uffff")) {
                    if (!pageFile.endsWith(".xml")) continue;
                    String text = read(pageFile);
                    Map<String, String> header = header(text);
                    AbstractPage page = "blogpost".equals(header.get("type")) ? new BlogPost() : new Page();
                    page.setSpace(space);
                    page.setTitle(header.get("title"));
                    page.setBodyAsString(text.substring(text.indexOf("-->") + 3).trim());
                    if (header.containsKey("date")) page.setCreationDate(new SimpleDateFormat("yyyy-MM-dd").parse(header.get("date")));
                    if ("true".equals(header.get("home"))) space.setHomePage((Page) page);
                    pages.add(page);
                    headers.add(header);
                }
                for (int i = 0; i < pages.size(); i++) {
                    for (AbstractPage parent : pages) {
                        if (parent.getTitle().equals(headers.get(i).get("parent"))) ((Page) parent).addChild((Page) pages.get(i));
                    }
                }
                for (int i = 0; i < pages.size(); i++) {
                    pageManager.saveContentEntity(pages.get(i), null, null);
                    for (String label : words(headers.get(i).get("labels"))) labelManager.addLabel(pages.get(i), new Label(label));
                    for (String viewer : words(headers.get(i).get("viewers"))) permissionManager.addViewRestriction(pages.get(i), viewer);
                    for (String user : words(headers.get(i).get("favourites"))) {
                        favouriteManager.addPageToFavourites(userAccessor.getUser(user), pages.get(i));
                    }
                    for (String name : words(headers.get(i).get("attachments"))) {
                        Attachment attachment = new Attachment();
                        attachment.setFileName(name);
                        attachment.setContentType(URLConnection.guessContentTypeFromName(name));
                        attachment.setContent(pages.get(i));
                        InputStream data = Seed.class.getClassLoader().getResourceAsStream(FOLDER + key + "/" + name);
                        attachmentManager.saveAttachment(attachment, null, data);
                    }
                }
            }
        } finally {
            AuthenticatedUserThreadLocal.set(null);
        }
    }

    /** group.<name>=<members> adds the group (when new) and its members; property.<user>.<key>=<text> a user's property. */
    private static void users(ContainerContext container, Properties users) throws Exception {
        UserAccessor userAccessor = (UserAccessor) container.getComponent("userAccessor");
        for (String name : users.stringPropertyNames()) {
            String value = users.getProperty(name);
            if (name.startsWith("group.")) {
                String group = name.substring("group.".length());
                if (userAccessor.getGroup(group) == null) ((GroupManager) container.getComponent("groupManager")).createGroup(group);
                for (String member : words(value)) userAccessor.addMembership(group, member);
            } else if (name.startsWith("property.")) {
                String[] userAndKey = name.substring("property.".length()).split("\\.", 2);
                userAccessor.getPropertySet(userAccessor.getUser(userAndKey[0])).setString(userAndKey[1], value);
            }
        }
    }

    /** The "name: value" lines of the comment the file starts with, after the comment's first line. */
    static Map<String, String> header(String text) {
        Map<String, String> header = new LinkedHashMap<>();
        if (!text.startsWith("<!--")) return header;
        String comment = text.substring(4, text.indexOf("-->"));
        for (String line : comment.substring(comment.indexOf('\n') + 1).split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) header.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        return header;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text == null ? new String[0] : text.trim().split("\\s+")) {
            if (!word.isEmpty()) words.add(word);
        }
        return words;
    }

    private static String read(String file) throws IOException {
        try (InputStream in = Seed.class.getClassLoader().getResourceAsStream(FOLDER + file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Properties properties(String file) throws IOException {
        Properties properties = new Properties();
        if (Seed.class.getClassLoader().getResource(FOLDER + file) != null) properties.load(new StringReader(read(file)));
        return properties;
    }

    /** The files below the seed folder, as paths relative to it, from a folder or a jar. */
    static TreeSet<String> list() throws Exception {
        TreeSet<String> files = new TreeSet<>();
        URL url = Seed.class.getClassLoader().getResource(FOLDER);
        if (url == null) return files;
        if (url.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) url.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                    String name = entries.nextElement().getName();
                    if (name.startsWith(FOLDER) && !name.endsWith("/")) files.add(name.substring(FOLDER.length()));
                }
            }
        } else {
            Path folder = Paths.get(url.toURI());
            try (Stream<Path> paths = Files.walk(folder)) {
                paths.filter(Files::isRegularFile).forEach(p -> files.add(folder.relativize(p).toString().replace('\\', '/')));
            }
        }
        return files;
    }
}
