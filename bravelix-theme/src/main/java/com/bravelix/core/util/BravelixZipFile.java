/*
 * Unpacks a zip file into a target folder, naming each file by its entry name below that folder,
 * and zips a folder's contents. extractAll reads entries in stream order and copies each one's
 * bytes straight from the zip stream. createZipFile walks the folder recursively through
 * addFolder, which builds entry names from a path prefix.
 */
package com.bravelix.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A zip file and the folder it unpacks into; zips a folder's contents.
 */
public class BravelixZipFile {
	protected File zipFile;
	protected File targetDirectory;

	public BravelixZipFile(File zipFile, File targetDirectory) {
		this.zipFile = zipFile;
		this.targetDirectory = targetDirectory;
	}

	public File getTargetDirectory() {
		return targetDirectory;
	}

	/** Unpacks every entry below the target folder. */
	public void extractAll() throws IOException {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				File file = new File(targetDirectory, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are made even when the zip has no folder entries, so a lone entry
				// "a/b.txt" still gets folder "a".
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					in.transferTo(out);
				}
			}
		}
	}

	/** Zips what the folder holds (not the folder itself) into the zip file. */
	public static void createZipFile(File sourceDirectory, File zipFile) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			addFolder(out, sourceDirectory, "");
		}
	}

	protected static void addFolder(ZipOutputStream out, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		// listFiles gives null when the path is missing or not a folder, so such a source yields
		// an empty zip.
		if (files == null) return;
		for (File file : files) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				// A folder gets its own entry ending in a slash, so empty folders survive, and its
				// children are named below it, e.g. "img/logo.png".
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				addFolder(out, file, name + "/");
				continue;
			}
			out.putNextEntry(new ZipEntry(name));
			try (InputStream in = new FileInputStream(file)) {
				in.transferTo(out);
			}
			out.closeEntry();
		}
	}
}
