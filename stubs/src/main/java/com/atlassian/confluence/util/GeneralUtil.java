/* Stand-in for Confluence: small text helpers of Confluence, and the version of Confluence the stand-in plays. */
package com.atlassian.confluence.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class GeneralUtil {
    public static String getVersionNumber() {
        return "5.3";
    }

    public static String htmlEncode(String text) {
        if (text == null) return null;
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    public static String urlEncode(String text) {
        return text == null ? null : URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    public static String urlDecode(String text) {
        return text == null ? null : URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** The text with ${confluenceHome} replaced by the home folder. */
    public static String replaceConfluenceHomeConstant(String text, String confluenceHome) {
        return text == null ? null : text.replace("${confluenceHome}", confluenceHome);
    }

    /** The message for an upload error: the parser's size error in plain words, any other error as it is. */
    public static String getUploadFileTooLargeMessage(String error) {
        return error != null && error.contains("exceeds the configured maximum")
                ? "The file is larger than the largest upload allowed (" + error.replaceAll(".*maximum \\((\\d+)\\).*", "$1") + " bytes)."
                : error;
    }
}
