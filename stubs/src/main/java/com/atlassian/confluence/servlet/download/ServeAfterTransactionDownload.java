/* Stand-in for Confluence: a download that copies the stream its subclass opens to the response. */
package com.atlassian.confluence.servlet.download;

import com.atlassian.plugin.servlet.DownloadException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

public abstract class ServeAfterTransactionDownload {
    protected abstract InputStream getStreamForDownload(HttpServletRequest request, HttpServletResponse response) throws IOException;

    public void serveFile(HttpServletRequest request, HttpServletResponse response) throws DownloadException {
        try (InputStream in = getStreamForDownload(request, response)) {
            if (in == null) throw new IOException("Nothing to download for " + request.getRequestURI());
            in.transferTo(response.getOutputStream());
        } catch (IOException ex) {
            throw new DownloadException("Cannot serve " + request.getRequestURI(), ex);
        }
    }
}
