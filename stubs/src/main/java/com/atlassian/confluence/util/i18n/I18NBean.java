/* Stand-in for Confluence: message texts by key, from Confluence's own keys and the plug-in's i18n resources. */
package com.atlassian.confluence.util.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

public class I18NBean {
    private final Properties texts = new Properties();

    /** Starts with Confluence's own texts. */
    public I18NBean() {
        addBundle("standin/confluence-i18n");
    }

    /** Adds the texts of a properties resource (location without ".properties"), as an i18n resource of a plug-in. */
    public void addBundle(String location) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(location + ".properties")) {
            if (in != null) texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read " + location, ex);
        }
    }

    /** The text of the key, or the key itself when no text has that key. */
    public String getText(String key) {
        return texts.getProperty(key, key);
    }

    /** The text of the key with {0}, {1}, ... replaced by the arguments. */
    public String getText(String key, Object[] args) {
        return args == null || args.length == 0 ? getText(key) : MessageFormat.format(getText(key), args);
    }

    public String getText(String key, List<?> args) {
        return getText(key, args == null ? null : args.toArray());
    }
}
