/* Stand-in for Confluence: file helpers. */
package com.atlassian.user.util;

import java.io.File;

public class FileUtils {
    /** Deletes the folder with all it holds. */
    public static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) deleteDir(file);
        }
        dir.delete();
    }
}
