/* Stand-in for Confluence: general helpers; here the version of Confluence the stand-in plays. */
package com.atlassian.confluence.util;

public class GeneralUtil {
    public static String getVersionNumber() {
        return "5.3";
    }
}
