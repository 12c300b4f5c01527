/*
 * Serves a download by reading the requested resource from inside the plugin that
 * ThemeResourceServlet.getZenPlugin() returns. The set file's path is used as a resource name
 * within that plugin, not as a location on disk.
 */
package com.bravelix.theme.support;

import com.bravelix.core.theme.ThemeResourceServlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PluginResourceDownloadStrategy extends ResourceDownloadStrategy {

	@Override
	protected InputStream getStreamForDownload(
		HttpServletRequest aRequest,
		HttpServletResponse aResponse) throws IOException {

		return ThemeResourceServlet.getZenPlugin().getResourceAsStream(getRequestedResource().getPath());
	}
}
