/* Stand-in for Confluence: turns a file in the temporary folder into the path the host serves it at. */
package com.atlassian.confluence.importexport;

import java.io.File;
import java.nio.file.Path;

public class ImportExportManager {
    public static final String DOWNLOAD_PATH = "/download/temp/";
    private final File tempFolder;

    public ImportExportManager(File tempFolder) {
        this.tempFolder = tempFolder;
    }

    public File getTempFolder() {
        return tempFolder;
    }

    /** "/download/temp/" and the file's path below the temporary folder (without the context path). */
    public String prepareDownloadPath(String path) {
        Path folder = tempFolder.toPath().toAbsolutePath().normalize();
        Path file = new File(path).toPath().toAbsolutePath().normalize();
        if (!file.startsWith(folder) || file.equals(folder)) {
            throw new IllegalArgumentException("Not in the temporary folder: " + path);
        }
        return DOWNLOAD_PATH + folder.relativize(file).toString().replace(File.separatorChar, '/');
    }
}
