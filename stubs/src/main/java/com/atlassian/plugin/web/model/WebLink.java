/* Stand-in for Confluence: a web item's link, a Velocity template rendered with the web interface context. */
package com.atlassian.plugin.web.model;

import javax.servlet.http.HttpServletRequest;

import java.util.Map;

public interface WebLink {
    String getDisplayableUrl(HttpServletRequest request, Map<String, Object> context);
}
