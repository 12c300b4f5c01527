/* Stand-in for Confluence: reads properties. */
package com.atlassian.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyUtils {
    /** The properties of the stream, which is closed; what a failed read leaves unread is missing. */
    public static Properties getPropertiesFromStream(InputStream in) {
        Properties properties = new Properties();
        try (InputStream stream = in) {
            properties.load(stream);
        } catch (IOException ex) {
            // the properties read so far
        }
        return properties;
    }
}
