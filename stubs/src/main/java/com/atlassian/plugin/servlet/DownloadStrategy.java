/* Stand-in for Confluence: serves the downloads whose paths it matches. */
package com.atlassian.plugin.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface DownloadStrategy {
    boolean matches(String requestUri);

    void serveFile(HttpServletRequest request, HttpServletResponse response) throws DownloadException;
}
