/*
 * Serves theme files and combined bundles for GET requests. doGet sets the content type from the
 * path. It then tries a file from a theme plugin, then a plain file under the no-render prefix,
 * then a cached CSS bundle, then a cached JavaScript bundle, and takes the first that applies.
 * Plain files come either from plugin resources or from the server file location, depending on
 * developer mode and the path. Every served file or bundle gets one-year cache headers.
 * getLastModified supplies timestamps for no-render files so the container can answer conditional
 * requests.
 */
package com.bravelix.theme.servlet;

import com.atlassian.plugin.servlet.DownloadException;
import com.atlassian.renderer.util.FileTypeUtil;
import com.atlassian.spring.container.ContainerManager;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.theme.settings.ThemeCssCache;
import com.bravelix.theme.settings.ThemeJavaScriptCache;
import com.bravelix.theme.settings.ThemePlugin;
import com.bravelix.theme.support.PluginResourceDownloadStrategy;
import com.bravelix.theme.support.ResourceDownloadStrategy;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BravelixServlet extends HttpServlet {
    protected static final String NO_RENDER_SERVLET_PATH =
        "/brikitservlet/";
    protected static final String NO_RENDER_THEME_PLUGIN_SERVLET_PATH =
        "/brikitservlet/designs/themes/";
    protected static final String CSS_BUNDLE_PATH =
        "/cssbundle/";
    protected static final String JS_BUNDLE_PATH =
        "/jsbundle/";
    public static final String CSS_BUNDLE_FILE_NAME =
        "/combined.css";
    public static final String JS_BUNDLE_FILE_NAME =
        "/combined.js";
    public static final String SPACE_KEY_PARAMETER =
        "spaceKey";
    public static final String PAGE_ID_PARAMETER =
        "pageId";
    public static final String CONTEXT_KEY =
        "context";
    public static final String CONTEXT_PATH_KEY =
        "contextPath";

    /**
     * The long literal keeps the product in long range, because 31,536,000,000 ms would overflow
     * an int, whose limit is 2,147,483,647.
     */
    public static final long ONE_YEAR_IN_MILLISECONDS =
        1000L * 60 * 60 * 24 * 365;

    protected static String getRequestedFilename(HttpServletRequest aRequest)
        throws IOException {
        String path = aRequest.getPathInfo();

        // Drops the leading slash of the path info, so "/brikitservlet/img/a.png" becomes
        // "brikitservlet/img/a.png".
        String filename = path.substring(1);

        if (filename.startsWith("brikitservlet/")) {
            // 14 is the length of "brikitservlet/", so the example leaves "img/a.png", a path
            // relative to the resource root.
            filename = filename.substring(14);
        }

        if (filename.length() == 0) {
            throw new IOException(
                "No file was requested in " + aRequest.getRequestURL());
        }

        // Any ".." segment is refused, so the name cannot climb out of the directory it is
        // resolved against.
        if (hasParentSegment(filename)) {
            throw new IOException(
                "Invalid file requested in " + aRequest.getRequestURL());
        }

        return filename;
    }

    private static boolean hasParentSegment(String path) {
        // Splits on both forward and back slashes, so a\..\b is caught too, while a name like
        // "a..b" is a single segment and passes.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    protected String cssBundleName(HttpServletRequest aRequest)
        throws IOException {
        if (!isCssBundle(aRequest)) {
            return null;
        }

        // "/cssbundle/abc/combined.css" yields "abc". A path without "/combined.css" after the
        // prefix names no bundle.
        String name =
            aRequest.getPathInfo()
                .substring(
                    CSS_BUNDLE_PATH.length() );

        if (name.indexOf(CSS_BUNDLE_FILE_NAME) < 0) {
            throw new IOException(
                "No bundle was requested in " + aRequest.getRequestURL());
        }

        return name.substring(0, name.indexOf( CSS_BUNDLE_FILE_NAME) );
    }

    protected void doGet(HttpServletRequest aRequest,
        HttpServletResponse aResponse) throws ServletException, IOException {
        try {
            // The content type is set from the requested path before any branch writes output.
            aResponse.setContentType(FileTypeUtil.getContentType(aRequest
                .getPathInfo()));

            // Theme plugin paths are tried first because they also start with the no-render
            // prefix. A path whose theme is not a plugin falls through to plain no-render
            // handling. A path that matches no branch gets an empty response.
            if (!serveThemePluginResource(aRequest, aResponse)) {
                if (isNoRender(aRequest)) {
                    serveWithoutRendering(aRequest, aResponse);

                }
                else if (isCssBundle(aRequest)) {
                    serveCssBundle(aRequest, aResponse);
                }
                else if (isJavascriptBundle(aRequest)) {
                    serveJavascriptBundle(aRequest, aResponse);
                }
            }
        }
        catch (IOException anException) {
            // Whatever was buffered is dropped, so the error is not appended to partial output.
            aResponse.resetBuffer();
            aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                anException.toString());
        }

        aResponse.flushBuffer();
    }

    @Override
    public long getLastModified(HttpServletRequest aRequest) {
        // Bundles use the default, which reports no timestamp, so no conditional check applies to
        // them.
        if (!isNoRender(aRequest)) {
            return super.getLastModified(aRequest);
        }

        if (isPluginResourceRequest(aRequest)) {
            // All plugin resources report the same stamp, the plugin load time, so a new load
            // changes the stamp of every file at once.
            return ThemeResourceServlet.getZenPluginLoaded().getTime();
        }

        try {
            // File.lastModified gives 0 for a file that does not exist.
            return requestedFile(aRequest).lastModified();
        }
        catch (IOException e) {
            BravelixLog.logError("Couldn't access timestamp for resource: "
                + aRequest.getPathInfo(), e);
            // On a bad name, such as one with a ".." segment, the error is logged and the default
            // is used.
            return super.getLastModified(aRequest);
        }
    }

    protected boolean isCssBundle(HttpServletRequest aRequest) {
        return aRequest.getPathInfo().startsWith(CSS_BUNDLE_PATH);
    }

    protected boolean isJavascriptBundle(HttpServletRequest aRequest) {
        return aRequest.getPathInfo().startsWith(JS_BUNDLE_PATH);
    }

    protected boolean isNoRender(HttpServletRequest aRequest) {
        return aRequest.getPathInfo().startsWith(NO_RENDER_SERVLET_PATH);
    }

    /**
     * We can serve files from the plugin resources only when we're not in
     * development mode and the request is not for a theme plugin path.
     */
    protected boolean isPluginResourceRequest(HttpServletRequest aRequest) {
        // In developer mode every no-render file is read from the server file location instead.
        return (!ExternalDevelopmentMode.isDeveloperMode())
            && !aRequest.getPathInfo().startsWith(
                NO_RENDER_THEME_PLUGIN_SERVLET_PATH);
    }

    protected String javascriptBundleName(HttpServletRequest aRequest)
        throws IOException {
        if (!isJavascriptBundle(aRequest)) {
            return null;
        }

        // "/jsbundle/abc/combined.js" yields "abc". A path without "/combined.js" names no
        // bundle.
        String name =
            aRequest.getPathInfo().substring(JS_BUNDLE_PATH.length());

        if (name.indexOf(JS_BUNDLE_FILE_NAME) < 0) {
            throw new IOException(
                "No bundle was requested in " + aRequest.getRequestURL());
        }

        return name.substring(0, name.indexOf(JS_BUNDLE_FILE_NAME));
    }

    protected File requestedFile(HttpServletRequest aRequest)
        throws IOException {
        // The cleaned name is resolved against the server file location; existence is not checked
        // here.
        return new File(ThemeResourceServlet.getServerFileLocation(
            getRequestedFilename(aRequest)));
    }

    protected File requestedPluginFile(HttpServletRequest aRequest)
        throws IOException {
        return new File(ThemeResourceServlet.getPluginResource(
            getRequestedFilename(aRequest)));
    }

    /*
     * - match the designs/themes/themeName URL path - check whether the theme
     * is a theme plugin - if so, serve the requested path from that plugin
     */
    protected boolean serveThemePluginResource(HttpServletRequest aRequest,
        HttpServletResponse aResponse) throws IOException {
        // Group 1 is the theme name, which cannot contain a slash, and group 2 is the rest. For
        // example, "/brikitservlet/designs/themes/blue/css/a.css" gives "blue" and "css/a.css".
        Pattern pattern =
            Pattern.compile(NO_RENDER_THEME_PLUGIN_SERVLET_PATH
                + "([^/]+)/(.*)");
        // find looks for the pattern anywhere in the path, not only at its start.
        Matcher matcher = pattern.matcher(aRequest.getPathInfo());

        // Check whether the incoming URL matches the theme plugin servlet
        // pattern
        if (!matcher.find()) {
            return false;
        }

        // Check whether the theme referenced by the URL path exists
        String themeName = matcher.group(1);

        // Returning false leaves the request to the other branches of doGet.
        if (!ThemePlugin.isPlugin(themeName)) {
            return false;
        }

        // Get the referenced theme's information
        ThemePlugin plugin = ThemePlugin.getPlugin(themeName);

        // Resolve the requested file path within the theme plugin
        String requestedPath = matcher.group(2);

        if (hasParentSegment(requestedPath)) {
            aResponse.sendError(HttpServletResponse.SC_NOT_FOUND,
                "The file you were looking for was not found");
            // True means the request was answered, here with a 404, so doGet tries nothing else.
            return true;
        }

        File absolutePath = plugin.absolutePath(requestedPath);

        // Existence, length and cache headers are handled by the file-serving overload.
        serveWithoutRendering(absolutePath, aRequest, aResponse);
        return true;
    }

    protected void serveCssBundle(HttpServletRequest aRequest,
        HttpServletResponse aResponse) throws IOException {
        String bundleName = cssBundleName(aRequest);
        String css = "";

        try {
            // A load failure is logged and answered with a server error, without the cache
            // headers.
            css = ThemeCssCache.getCSS(bundleName);
        }
        catch (ExecutionException ex) {
            BravelixLog.logError("Couldn't serve CSS for " + bundleName, ex);
            throw new IOException(ex);
        }

        // The length is counted in bytes of the response encoding so it matches what the writer
        // sends. The headers are set before any body is written.
        aResponse.setHeader("Content-Length", Long.toString(css
            .getBytes(aResponse.getCharacterEncoding()).length));
        setDistantExpiration(aResponse);

        aResponse.getWriter().print(css);
        aResponse.getWriter().flush();

        return;
    }

    protected void serveJavascriptBundle(HttpServletRequest aRequest,
        HttpServletResponse aResponse) throws IOException {
        // The bundle name is the cache key, and the cache builds the script on a miss.
        String bundleName = javascriptBundleName(aRequest);
        String javascript = "";

        try {
            javascript = ThemeJavaScriptCache.getJavaScript(bundleName);
        }
        catch (ExecutionException ex) {
            BravelixLog.logError("Couldn't serve JavaScript for " + bundleName,
                ex);
            throw new IOException(ex);
        }

        aResponse.setHeader("Content-Length", Long.toString(javascript
            .getBytes(aResponse.getCharacterEncoding()).length));
        setDistantExpiration(aResponse);

        aResponse.getWriter().print(javascript);
        aResponse.getWriter().flush();

        return;
    }

    protected void servePluginResourceWithoutRendering(
        File requestedResource, HttpServletRequest aRequest,
        HttpServletResponse aResponse) throws IOException {
        // A new strategy component is created from the container for each request.
        PluginResourceDownloadStrategy strategy =
            (PluginResourceDownloadStrategy) ContainerManager.getInstance()
                .getContainerContext().createComponent(
                    PluginResourceDownloadStrategy.class);
        // Unlike the file-system overload, this does no existence check and sets no Content-Length
        // before the strategy serves the resource.
        setDistantExpiration(aResponse);

        try {
            strategy.setRequestedResource(requestedResource);
            strategy.serveFile(aRequest, aResponse);
        }
        catch (DownloadException e) {
            // If there was an error while downloading the file, this will log
            // it.
            BravelixLog.logError("Error while serving file for request:"
                + aRequest.getRequestURI());

            // sendError is allowed only before the response is committed, so once the strategy has
            // sent output the error is only logged.
            if (!aResponse.isCommitted()) {
                aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Error while serving file");
            }
        }
    }

    protected void serveWithoutRendering(File requestedResource,
        HttpServletRequest aRequest, HttpServletResponse aResponse)
        throws IOException {
        ResourceDownloadStrategy strategy =
            (ResourceDownloadStrategy) ContainerManager.getInstance()
                .getContainerContext().createComponent(
                    ResourceDownloadStrategy.class);

        // A missing file or a directory is answered with 404 before any headers are set.
        if ((!requestedResource.exists()) || requestedResource.isDirectory()) {
            aResponse.sendError(HttpServletResponse.SC_NOT_FOUND,
                "The file you were looking for was not found");
            return;
        }

        aResponse.setHeader("Content-Length", Long.toString(requestedResource
            .length()));
        setDistantExpiration(aResponse);

        try {
            strategy.setRequestedResource(requestedResource);
            strategy.serveFile(aRequest, aResponse);
        }
        catch (DownloadException e) {
            // If there was an error while downloading the file, this will log
            // it.
            BravelixLog.logError("Error while serving file for request:"
                + aRequest.getRequestURI());

            if (!aResponse.isCommitted()) {
                aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Error while serving file");
            }
        }
    }

    protected void serveWithoutRendering(HttpServletRequest aRequest,
        HttpServletResponse aResponse) throws IOException {
        if (isPluginResourceRequest(aRequest)) {
            servePluginResourceWithoutRendering(requestedPluginFile(aRequest),
                aRequest, aResponse);
        }
        else {
            serveWithoutRendering(requestedFile(aRequest), aRequest, aResponse);
        }
    }

    protected void setDistantExpiration(HttpServletResponse aResponse) {
        // Expires is one year from now, and max-age is 31,536,000 seconds, the same year.
        aResponse.setDateHeader("Expires", System.currentTimeMillis()
            + ONE_YEAR_IN_MILLISECONDS);
        aResponse.setHeader("Cache-Control", "max-age="
            + ONE_YEAR_IN_MILLISECONDS / 1000);
    }
}
