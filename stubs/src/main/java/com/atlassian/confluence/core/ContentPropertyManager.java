/* Stand-in for Confluence: named string and text properties of each piece of content (by id), in memory. */
package com.atlassian.confluence.core;

import java.util.HashMap;
import java.util.Map;

public class ContentPropertyManager {
    private final Map<String, String> properties = new HashMap<>();

    public String getStringProperty(ContentEntityObject content, String key) {
        return get(content, "string:" + key);
    }

    /** Stores the value; null removes it. */
    public void setStringProperty(ContentEntityObject content, String key, String value) {
        set(content, "string:" + key, value);
    }

    public String getTextProperty(ContentEntityObject content, String key) {
        return get(content, "text:" + key);
    }

    private synchronized String get(ContentEntityObject content, String key) {
        return properties.get(content.getId() + ":" + key);
    }

    private synchronized void set(ContentEntityObject content, String key, String value) {
        if (value == null) properties.remove(content.getId() + ":" + key);
        else properties.put(content.getId() + ":" + key, value);
    }
}
