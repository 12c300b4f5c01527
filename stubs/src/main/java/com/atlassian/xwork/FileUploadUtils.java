/* Stand-in for Confluence: reads the uploaded files of a multipart request that webwork has wrapped. */
package com.atlassian.xwork;

import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class FileUploadUtils {
    /**
     * The request's uploaded files; with cleanFileNames set, each file name is cut to its last
     * path segment. The parser's errors (a file too large, say) come as a FileUploadException.
     */
    public static UploadedFile[] handleFileUpload(MultiPartRequestWrapper request, boolean cleanFileNames)
            throws FileUploadException {
        if (request.hasErrors()) {
            List<String> errors = new ArrayList<>();
            for (Object error : request.getErrors()) errors.add(String.valueOf(error));
            throw new FileUploadException(errors.toArray(new String[0]));
        }
        List<UploadedFile> uploaded = new ArrayList<>();
        for (Enumeration<?> names = request.getFileParameterNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            File[] files = request.getFiles(name);
            String[] fileNames = request.getFileNames(name);
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i] == null) continue;
                String fileName = fileNames[i];
                if (cleanFileNames) fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                uploaded.add(new UploadedFile(files[i], fileName));
            }
        }
        return uploaded.toArray(new UploadedFile[0]);
    }

    /**
     * Holds no content type, unlike the library's UploadedFile, which also gives the type the
     * request sent for the file.
     */
    public static class UploadedFile {
        private final File file;
        private final String fileName;

        public UploadedFile(File file, String fileName) {
            this.file = file;
            this.fileName = fileName;
        }

        public File getFile() {
            return file;
        }

        public String getFileName() {
            return fileName;
        }
    }

    public static class FileUploadException extends Exception {
        private final String[] errors;

        public FileUploadException(String[] errors) {
            super(String.join("; ", errors));
            this.errors = errors;
        }

        public String[] getErrors() {
            return errors;
        }
    }
}
