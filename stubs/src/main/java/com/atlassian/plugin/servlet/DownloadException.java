/* Stand-in for Confluence: a download that could not be served. */
package com.atlassian.plugin.servlet;

public class DownloadException extends Exception {
    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
