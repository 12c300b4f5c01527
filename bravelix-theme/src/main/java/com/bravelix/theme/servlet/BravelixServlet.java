/*
 * Serves theme resources over HTTP, choosing by request path among five routes: a generated theme
 * icon sprite, files from an installed theme plugin, raw files sent as they are, combined CSS or
 * JavaScript bundles read from a cache, and templates rendered through Velocity. doGet tries these
 * routes in a fixed order. Raw files go through a download strategy created from the Spring
 * container. Rendered templates get a Velocity context filled with resource URLs and the theme
 * settings of the requested page, space or whole site. Raw files and bundles carry one-year expiry
 * headers, and getLastModified gives timestamps for raw requests so the servlet framework can
 * answer conditional GETs.
 */
package com.bravelix.theme.servlet;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.webwork.ConfluenceVelocityManager;
import com.atlassian.confluence.velocity.ContextUtils;
import com.atlassian.plugin.servlet.DownloadException;
import com.atlassian.renderer.util.FileTypeUtil;
import com.atlassian.spring.container.ContainerManager;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.draw.SpriteMaker;
import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.settings.ThemeCssCache;
import com.bravelix.theme.settings.ThemePlugin;
import com.bravelix.theme.support.PluginResourceDownloadStrategy;
import com.bravelix.theme.support.ResourceDownloadStrategy;
import com.bravelix.theme.util.ThemePress;
import com.opensymphony.util.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.context.Context;

public class BravelixServlet extends HttpServlet {
	public static final String ZEN_DIRECT_URL_KEY = "zenDirectURL";
	public static final String ZEN_RENDER_URL_KEY = "zenRenderURL";

	protected static final String NO_RENDER_SERVLET_PATH = "/zenservlet/";
	protected static final String NO_RENDER_THEME_PLUGIN_SERVLET_PATH = "/zenservlet/designs/themes/";
	protected static final String CSS_BUNDLE_PATH = "/cssbundle/";
	protected static final String JS_BUNDLE_PATH = "/jsbundle/";
	public static final String CSS_BUNDLE_FILE_NAME = "/combined.css";
	public static final String JS_BUNDLE_FILE_NAME = "/combined.js";

	public static final String SPACE_KEY_PARAMETER = "spaceKey";
	public static final String PAGE_ID_PARAMETER = "pageId";
	public static final String CONTEXT_KEY = "context";
	public static final String CONTEXT_PATH_KEY = "contextPath";

	/**
	 * 365 days of 86,400,000 ms each. setDistantExpiration divides it by 1000 to get 31,536,000
	 * seconds for max-age.
	 */
	public static final long ONE_YEAR_IN_MILLISECONDS = 31536000000L;

	/**
	 * Turns the path info into a name relative to the theme file base. For example,
	 * '/zenservlet/css/a.css' loses its leading slash and then the 11-character 'zenservlet/'
	 * prefix, leaving 'css/a.css'. It throws for an empty name or for any '..' segment, and doGet
	 * turns that into a 500 response.
	 */
	protected static String getRequestedFilename(HttpServletRequest aRequest) throws IOException {
		String path = aRequest.getPathInfo();
		String filename = path.substring(1);
		if (filename.startsWith("zenservlet/"))
			filename = filename.substring(11);
		if (filename.length() == 0)
			throw new IOException("No file was requested in " + aRequest.getRequestURL());
		if (!isWithinBase(filename))
			throw new IOException("Invalid file was requested in " + aRequest.getRequestURL());
		return filename;
	}

	private static boolean isWithinBase(String relativePath) {
		// Splits on both slash kinds, so 'a/../b' and 'a\..\b' are caught alike. Only a segment
		// that is exactly '..' fails, so a name such as '..x' passes.
		for (String segment : relativePath.split("[/\\\\]")) {
			if ("..".equals(segment))
				return false;
		}
		return true;
	}

	/**
	 * For '/cssbundle/abc/combined.css' this returns 'abc'. The path must contain '/combined.css'
	 * after the prefix, because otherwise indexOf gives -1 and substring throws.
	 */
	protected String cssBundleName(HttpServletRequest aRequest) {
		if (!isCssBundle(aRequest))
			return null;
		/* Strip off leading "/cssbundle/" part of path. */
		String name = aRequest.getPathInfo().substring(CSS_BUNDLE_PATH.length());
		/*
		 * The portion of the path before combined.css is the bundle name.
		 */
		return name.substring(0, name.indexOf(CSS_BUNDLE_FILE_NAME));
	}

	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {
		try {
			/* If we are serving up a theme image. */
			String themeName = themeNameFromIconRequest(aRequest);
			if (BravelixString.isSet(themeName)) {
				aResponse.setContentType(FileTypeUtil.getContentType("icons.png"));
				File spriteFile = SpriteMaker.spriteFileLocation(themeName);
				serveWithoutRendering(spriteFile, aRequest, aResponse);
			} else {
				// The content type is guessed from the path's extension before a route is picked,
				// so every route below shares it.
				aResponse.setContentType(FileTypeUtil.getContentType(aRequest.getPathInfo()));
				// The order matters: theme-plugin files come first, then any other '/zenservlet/'
				// file served raw, then the CSS and JS bundles. Everything else is rendered as a
				// Velocity template.
				if (!serveThemePluginResource(aRequest, aResponse)) {
					if (isNoRender(aRequest))
						serveWithoutRendering(aRequest, aResponse);
					else if (isCssBundle(aRequest))
						serveCssBundle(aRequest, aResponse);
					else if (isJavascriptBundle(aRequest))
						serveJavascriptBundle(aRequest, aResponse);
					else {
						String contents = renderRequestedFile(aRequest);
						// Content-Length counts bytes in the response charset, not characters, so
						// text with multibyte characters is sized correctly.
						aResponse.setHeader("Content-Length", Long.toString(contents.getBytes(aResponse.getCharacterEncoding()).length));
						aResponse.getWriter().write(contents);
					}
				}
			}
		} catch (IOException anException) {
			// Any IOException, including a rejected file name, throws away the buffered output and
			// becomes a 500 carrying the exception text. flushBuffer below then commits whatever
			// response was set.
			aResponse.resetBuffer();
			aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					anException.toString());
		}
		aResponse.flushBuffer();
	}

	@Override
	public long getLastModified(HttpServletRequest aRequest) {
		// Only raw '/zenservlet/' requests report a timestamp. For rendered and bundle requests
		// HttpServlet's default of -1 is returned, which turns conditional GET off.
		if (!isNoRender(aRequest))
			return super.getLastModified(aRequest);

		// Resources packaged in the plugin all share the time the plugin was loaded. In developer
		// mode, or under the theme-plugin path, the file on disk is dated instead.
		if (isPluginResourceRequest(aRequest))
			return ThemeResourceServlet.getZenPluginLoaded().getTime();
		else
			try {
				return requestedFile(aRequest).lastModified();
			} catch (IOException e) {
				BravelixLog.logError("Couldn't access timestamp for resource: " + aRequest.getPathInfo(), e);
				return super.getLastModified(aRequest);
			}
	}

	protected Object getThemedObject(HttpServletRequest aRequest) {
		// A positive pageId wins over spaceKey, and null is returned when neither is given.
		long pageId = TextUtils.parseLong(aRequest.getParameter(PAGE_ID_PARAMETER));
		if (pageId > 0)
			return Confluence.getPageOrBlogPost(pageId);

		String spaceKey = aRequest.getParameter(SPACE_KEY_PARAMETER);
		if (TextUtils.stringSet(spaceKey))
			return Confluence.getSpace(spaceKey);

		return null;
	}

	/**
	 * Settings are chosen in order: page id first, then space key, then global. The page id is
	 * parsed with Long.parseLong, so a non-numeric id throws NumberFormatException, which doGet
	 * does not catch.
	 */
	protected Context getZenVelocityContext(HttpServletRequest aRequest) {
		Context velocityContext = ConfluenceVelocityManager.getConfluenceVelocityContext();
		velocityContext.put(ZEN_DIRECT_URL_KEY, ThemeResourceServlet.directURL());
		velocityContext.put(ZEN_RENDER_URL_KEY, ThemeResourceServlet.renderURL());
		BravelixThemeSettings settings;
		String pageIdAsString = aRequest.getParameter(PAGE_ID_PARAMETER);
		String spaceKey = aRequest.getParameter(SPACE_KEY_PARAMETER);
		if (TextUtils.stringSet(pageIdAsString)) {
			long pageId = Long.parseLong(pageIdAsString);
			settings = BravelixThemeSettings.getSettings(Confluence.getPageOrBlogPost(pageId));
		} else if (TextUtils.stringSet(spaceKey)) {
			velocityContext.put(SPACE_KEY_PARAMETER, spaceKey);
			settings = BravelixThemeSettings.getSettings(Confluence.getSpace(spaceKey));
		} else {
			settings = BravelixThemeSettings.getGlobalSettings();
		}

		ContextUtils.putAll(velocityContext, settings.getContextWithSettings());
				
		// For a page request, the page's own type and space key are put in after the settings.
		// This way spaceKey holds the page's space even though no spaceKey parameter was sent.
		if (TextUtils.stringSet(pageIdAsString)) {
			AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
			if (abstractPage != null) {
				velocityContext.put(CONTEXT_KEY, abstractPage.getType());
				velocityContext.put(SPACE_KEY_PARAMETER, abstractPage.getSpaceKey());
			}
		}

		return velocityContext;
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
	 * Outside developer mode, raw requests are read from resources packaged in the plugin. The
	 * exception is the theme-plugin path, which is read from server files in every mode.
	 */
	protected boolean isPluginResourceRequest(HttpServletRequest aRequest) {
		return !ExternalDevelopmentMode.isDeveloperMode()
				&& !aRequest.getPathInfo().startsWith(NO_RENDER_THEME_PLUGIN_SERVLET_PATH);
	}

	protected String javascriptBundleName(HttpServletRequest aRequest) {
		if (!isJavascriptBundle(aRequest))
			return null;
		/* Strip off leading "/jsbundle/" part of path. */
		String name = aRequest.getPathInfo().substring(JS_BUNDLE_PATH.length());
		/*
		 * The portion of the path before combined.js is the bundle name.
		 */
		return name.substring(0, name.indexOf(JS_BUNDLE_FILE_NAME));
	}

	protected String renderRequestedFile(HttpServletRequest aRequest) throws IOException {
		// Uses the '..'-checked relative name from getRequestedFilename and renders it through
		// ThemePress with the context built for this request.
		String filePath = getRequestedFilename(aRequest);
		Context velocityContext = getZenVelocityContext(aRequest);
		return ThemePress.renderWithVelocityContext(filePath, velocityContext);
	}

	protected File requestedFile(HttpServletRequest aRequest) throws IOException {
		return new File(ThemeResourceServlet.getServerFileLocation(getRequestedFilename(aRequest)));
	}

	protected File requestedPluginFile(HttpServletRequest aRequest) throws IOException {
		return new File(ThemeResourceServlet.getPluginResource(getRequestedFilename(aRequest)));
	}

	protected String themeNameFromIconRequest(HttpServletRequest aRequest) {
		// Captures X from '/zenservlet/designs/themes/X/sprite/icons.png'. find() lets the pattern
		// match anywhere in the path, and a name of '..' yields null.
		Pattern pattern = Pattern.compile("/zenservlet/designs/themes/([^/]+)/sprite/icons.png");
		Matcher matcher = pattern.matcher(aRequest.getPathInfo());
		if (!matcher.find())
			return null;
		if (!isWithinBase(matcher.group(1)))
			return null;
		return matcher.group(1);
	}

	/**
	 * Returns true once it has answered the request, including with a 404 for a '..' path, and
	 * false to let doGet try the other routes. For example,
	 * '/zenservlet/designs/themes/dark/css/a.css' gives theme 'dark' and path 'css/a.css', and a
	 * theme that ThemePlugin does not know falls through to the other routes.
	 */
	protected boolean serveThemePluginResource(HttpServletRequest aRequest,
			HttpServletResponse aResponse) throws IOException {
		Pattern pattern = Pattern.compile("/zenservlet/designs/themes/([^/]+)/(.*)");
		Matcher matcher = pattern.matcher(aRequest.getPathInfo());
		if (!matcher.find())
			return false;
		String themeName = matcher.group(1);
		if (!ThemePlugin.isPlugin(themeName))
			return false;
		ThemePlugin plugin = ThemePlugin.getPlugin(themeName);
		String requestedPath = matcher.group(2);
		if (!isWithinBase(requestedPath)) {
			aResponse.sendError(HttpServletResponse.SC_NOT_FOUND,
					"The file you were looking for was not found");
			return true;
		}
		File absolutePath = plugin.absolutePath(requestedPath);
		serveWithoutRendering(absolutePath, aRequest, aResponse);
		return true;
	}

	protected void serveCssBundle(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws IOException {
		String bundleName = cssBundleName(aRequest);
		/*
		 * Touching the CSS bundle's URL with reload=something reloads the
		 * themes and rebundles the CSS for the given page or space.
		 */
		if (BravelixString.isSet(aRequest.getParameter("reload"))) {
			ThemePlugin.reloadThemes();
			SpriteMaker.resetCache();
			bundleName = BravelixThemeSettings.rebundleCSS(bundleName,
					aRequest.getParameter(PAGE_ID_PARAMETER),
					aRequest.getParameter(SPACE_KEY_PARAMETER));
		}
		String css = ThemeCssCache.get(bundleName);
		aResponse.setHeader("Content-Length", Long.toString(css.getBytes(aResponse.getCharacterEncoding()).length));
		setDistantExpiration(aResponse);
		aResponse.getWriter().print(css);
		aResponse.getWriter().flush();
	}

	protected void serveJavascriptBundle(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws IOException {
		String bundleName = javascriptBundleName(aRequest);
		// themejs=true swaps the bundle name from the URL for the theme JavaScript cache key. Both
		// kinds of bundle are read from ThemeCssCache.
		if ("true".equals(aRequest.getParameter("themejs"))) {
			bundleName = BravelixThemeSettings.themeJavaScriptCacheKey(bundleName);
		}
		String javascript = ThemeCssCache.get(bundleName);
		aResponse.setHeader("Content-Length", Long.toString(javascript.getBytes(aResponse.getCharacterEncoding()).length));
		setDistantExpiration(aResponse);
		aResponse.getWriter().print(javascript);
		aResponse.getWriter().flush();
	}

	/**
	 * Unlike the file-based serveWithoutRendering, this sets no Content-Length and does no
	 * existence check before handing the file to the plugin download strategy.
	 */
	protected void servePluginResourceWithoutRendering(File requestedResource,
			HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException {
		PluginResourceDownloadStrategy strategy = (PluginResourceDownloadStrategy) ContainerManager
				.getInstance().getContainerContext()
				.createComponent(PluginResourceDownloadStrategy.class);
		setDistantExpiration(aResponse);
		try {
			strategy.setRequestedResource(requestedResource);
			strategy.serveFile(aRequest, aResponse);
		} catch (DownloadException e) {
			BravelixLog.logError("Error while serving file for request:" + aRequest.getRequestURI());
			// Once output has started the status can no longer change, so the failure is then only
			// logged.
			if (!aResponse.isCommitted()) {
				aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						"Error while serving file");
			}
		}
	}

	protected void serveWithoutRendering(File requestedResource, HttpServletRequest aRequest,
			HttpServletResponse aResponse) throws IOException {
		ResourceDownloadStrategy strategy = (ResourceDownloadStrategy) ContainerManager
				.getInstance().getContainerContext()
				.createComponent(ResourceDownloadStrategy.class);
		// Missing files and directories get a 404 before any header is set. The check comes first
		// because length() reports 0 for a missing file.
		if (!requestedResource.exists() || requestedResource.isDirectory()) {
			aResponse.sendError(HttpServletResponse.SC_NOT_FOUND,
					"The file you were looking for was not found");
			return;
		}
		aResponse.setHeader("Content-Length", Long.toString(requestedResource.length()));
		setDistantExpiration(aResponse);
		try {
			strategy.setRequestedResource(requestedResource);
			strategy.serveFile(aRequest, aResponse);
		} catch (DownloadException e) {
			BravelixLog.logError("Error while serving file for request:" + aRequest.getRequestURI());
			if (!aResponse.isCommitted()) {
				aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						"Error while serving file");
			}
		}
	}

	/**
	 * Picks either the plugin-packaged copy or the on-disk copy of the same relative name, using
	 * the rule in isPluginResourceRequest.
	 */
	protected void serveWithoutRendering(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws IOException {
		if (isPluginResourceRequest(aRequest))
			servePluginResourceWithoutRendering(requestedPluginFile(aRequest), aRequest, aResponse);
		else
			serveWithoutRendering(requestedFile(aRequest), aRequest, aResponse);
	}

	protected void setDistantExpiration(HttpServletResponse aResponse) {
		// Expires is an absolute time one year ahead, and max-age gives the same span in seconds.
		aResponse.setDateHeader("Expires", System.currentTimeMillis() + ONE_YEAR_IN_MILLISECONDS);
		aResponse.setHeader("Cache-Control", "max-age=" + ONE_YEAR_IN_MILLISECONDS / 1000);
	}
}
