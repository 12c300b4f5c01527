/* Stand-in for Confluence: the path a path converter gives, with its request parameters. */
package com.atlassian.confluence.servlet.simpledisplay;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConvertedPath {
    private final String path;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public ConvertedPath(String path) {
        this.path = path;
    }

    public void addParameter(String name, Object value) {
        parameters.put(name, String.valueOf(value));
    }

    /** The path with its parameters as a query string. */
    public String getPath() {
        StringBuilder url = new StringBuilder(path);
        char separator = path.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            url.append(separator).append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
            separator = '&';
        }
        return url.toString();
    }
}
