/*
 * Builds the space-separated CSS and JavaScript file lists for the theme bundles from text keys,
 * and adds the developer-only files while ExternalDevelopmentMode reports designing.
 */
package com.bravelix.theme.settings;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;

public class BravelixConfigProperties {
    public static final String CSS_ALL_FILES =
        "com.bravelix.theme.cssAllFiles";
    public static final String CSS_ALL_DEVELOPER_FILES =
        "com.bravelix.theme.cssAllDeveloperFiles";
    public static final String CSS_PRINT_FILES =
        "com.bravelix.theme.cssPrintFiles";
    public static final String JS_DEVELOPER_FILES =
        "com.bravelix.theme.jsDeveloperFiles";
    public static final String JS_FILES =
        "com.bravelix.theme.jsFiles";

    public static String getCssAllFilesList() {
        String files = Confluence.getText(CSS_ALL_FILES);

        // Developer CSS goes after the regular list, so "a.css b.css" becomes "a.css b.css
        // dev.css".
        if (ExternalDevelopmentMode.isDesigning()) {
            files += " " + Confluence.getText(CSS_ALL_DEVELOPER_FILES);
        }

        return files;
    }

    public static String getCssPrintFilesList() {
        return Confluence.getText(CSS_PRINT_FILES);
    }

    public static String getJavaScriptFilesList() {
        // Developer scripts come first here, which is the opposite of the CSS order, so they sit
        // ahead of the regular scripts in the bundle.
        String files =
            ExternalDevelopmentMode.isDesigning()
                ? (Confluence.getText(JS_DEVELOPER_FILES) + " ")
                : "";

        files += Confluence.getText(JS_FILES);

        return files;
    }
}
