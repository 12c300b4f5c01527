/* Stand-in for Confluence: the content type of a file, from its name. */
package com.atlassian.renderer.util;

import java.net.URLConnection;

public class FileTypeUtil {
    public static String getContentType(String fileName) {
        if (fileName == null) return "application/octet-stream";
        String name = fileName.toLowerCase();
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".js")) return "application/javascript";
        String type = URLConnection.guessContentTypeFromName(name);
        return type == null ? "application/octet-stream" : type;
    }
}
