/*
 * A download strategy built on Confluence's ServeAfterTransactionDownload. A caller first sets
 * requestedResource, and getStreamForDownload then opens that file from disk. Subclasses can
 * change where the stream comes from.
 */
package com.bravelix.theme.support;

import com.atlassian.confluence.servlet.download.ServeAfterTransactionDownload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings({ "rawtypes" })
public class ResourceDownloadStrategy extends ServeAfterTransactionDownload {

	// getStreamForDownload reads this field, so it must be set before a download is served.
	protected File requestedResource;

	protected InputStream getStreamForDownload(
		HttpServletRequest aRequest,
		HttpServletResponse aResponse) throws IOException {

		return new FileInputStream(getRequestedResource());
	}

	// Returns false for every URI, whatever the input.
	public boolean matches(String requestUri) {
		return false;
	}

	public File getRequestedResource() {
		return requestedResource;
	}

	public void setRequestedResource(File requestedResource) {
		this.requestedResource = requestedResource;
	}
}
