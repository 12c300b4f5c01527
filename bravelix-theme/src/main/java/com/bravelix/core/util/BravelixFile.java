package com.bravelix.core.util;

import com.atlassian.confluence.importexport.GateKeeper;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.spring.container.ContainerManager;
import com.bravelix.core.confluence.Confluence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers. Text is read and written as UTF-8.
 */
public class BravelixFile {

	public static String separator() {
		return File.separator;
	}

	public static String readFile(File file) throws IOException {
		return readInputStream(new FileInputStream(file));
	}

	public static String readFile(String path) throws IOException {
		return readFile(new File(path));
	}

	/** Reads the whole stream and closes it; a null stream is a missing resource. */
	public static String readInputStream(InputStream in) throws IOException {
		if (in == null) throw new FileNotFoundException("No such resource");
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static void write(String contents, File file) throws IOException {
		ensurePathExists(file.getParentFile());
		Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeInputStream(InputStream in, File file) throws IOException {
		ensurePathExists(file.getParentFile());
		try (InputStream stream = in) {
			Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Copies a file, or a folder with everything in it. */
	public static void copy(File source, File target) throws IOException {
		if (source.isDirectory()) {
			ensurePathExists(target);
			File[] children = source.listFiles();
			for (File child : children) {
				copy(child, new File(target, child.getName()));
			}
		}
		else {
			ensurePathExists(target.getParentFile());
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static void ensurePathExists(File directory) throws IOException {
		if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Unable to create directory " + directory.getAbsolutePath());
		}
	}

	public static void ensurePathExists(String directory) throws IOException {
		ensurePathExists(new File(directory));
	}

	/** Deletes a file, or a folder with everything in it; a missing file is no error. */
	public static void removeFile(File file) {
		if (Files.isDirectory(file.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
			for (File child : file.listFiles()) {
				removeFile(child);
			}
		}
		file.delete();
	}

	/** The extension after the last dot, without the dot; "" when there is none. */
	public static String fileExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static String fileExtension(File file) {
		return fileExtension(file.getName());
	}

	public static String nameWithoutExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	public static String nameWithoutExtension(File file) {
		return nameWithoutExtension(file.getName());
	}

	/** The name with its extension replaced by (or given) the extension. */
	public static String fileWithExtension(String name, String extension) {
		return nameWithoutExtension(name) + "." + extension;
	}

	/** A file of that name in Confluence's temporary folder. */
	public static File getConfluenceTempDirectoryPath(String name) {
		return new File(new File(Confluence.getConfluenceHome(), "temp"), name);
	}

	/** The path (below the context path) at which Confluence serves a file of its temporary folder. */
	public static String prepareDownloadPath(String path) {
		return ((ImportExportManager) ContainerManager.getComponent("importExportManager")).prepareDownloadPath(path);
	}

	/** Lets the current user, and only that user, download the file of the temporary folder. */
	public static void allowUserToDownload(File file) {
		((GateKeeper) ContainerManager.getComponent("gateKeeper")).addKey(prepareDownloadPath(file.getPath()), Confluence.getUser());
	}
}
