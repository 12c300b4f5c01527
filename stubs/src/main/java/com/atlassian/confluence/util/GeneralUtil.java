/* Stand-in for Confluence: small text helpers, and the version of Confluence the stand-in plays. */
package com.atlassian.confluence.util;

public class GeneralUtil {
    /** The text with &amp;, &lt;, &gt;, " and ' written as HTML entities; null stays null. */
    public static String htmlEncode(String text) {
        if (text == null) return null;
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    public static String getVersionNumber() {
        return "5.3";
    }
}
