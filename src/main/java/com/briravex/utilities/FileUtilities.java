/*
 * Static helpers for file paths and copying. Each method catches its own exceptions, sends them to
 * LogUtilities.show and reports failure through its return value (null or false) instead of
 * throwing. The copy overloads narrow down from names to File objects to streams, and the stream
 * copy does the actual byte transfer in 4096-byte chunks.
 */
package com.briravex.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtilities {
	private static final int BUFFER_SIZE = 4096;

	public static File getCanonicalFile(File file) {
		try {
			return file.getCanonicalFile();
		} catch (Exception e) {
			LogUtilities.show(FileUtilities.class, e);
		}
		return null;
	}

	public static File getCanonicalFile(String filename) {
		return getCanonicalFile(new File(filename));
	}

	public static boolean isSymLink(File file) {
		try {
			// Only the parent is canonicalized first, so a link in a parent directory does not
			// count. The canonical and absolute paths then differ only when the last name resolves
			// elsewhere.
			if (file.getParent() != null) file = new File(file.getParentFile().getCanonicalFile(), file.getName());
			return ! file.getCanonicalFile().equals(file.getAbsoluteFile());
		} catch (Exception e) {
			LogUtilities.show(FileUtilities.class, e);
		}
		return false;
	}

	public static boolean isSymLink(String filename) {
		return isSymLink(new File(filename));
	}

	public static boolean isSuccessor(String filename, String directory) {
		// A plain prefix test would accept /a/bc under /a/b; the check on the next character
		// rejects it, while /a/b/c passes.
		if (filename.equals(directory)) return true;
		if (filename.startsWith(directory)) {
			if (directory.endsWith("/")) return true;
			else return (filename.substring(directory.length(), directory.length()+1).equals("/"));
		} else return false;
	}

	public static String getFileExtension(String filename) {
		int i = filename.lastIndexOf(".");
		// Returns the text after the last dot, so a.tar.gz gives gz, and a name with no dot gives
		// an empty string.
		if (i == -1) return ""; else return filename.substring(i+1);
	}

	public static boolean copy(InputStream source_stream, OutputStream destination_stream) {
		boolean result = false;
		try {
			int len;
			byte[] buffer = new byte[ BUFFER_SIZE ];
			while ((len = source_stream.read(buffer)) > 0) destination_stream.write(buffer, 0, len);
			result = true;
		} catch(Exception e) {
			LogUtilities.show(FileUtilities.class, e);
		}
		return result;
	}

	public static boolean copy(File source_file, File destination_file) {
		boolean result = false;
		InputStream source_stream = null;
		OutputStream destination_stream = null;
		try {
			source_stream = new FileInputStream(source_file);
			destination_stream = new FileOutputStream(destination_file);
			result = copy(source_stream, destination_stream);
		} catch (Exception e) {
			LogUtilities.show(FileUtilities.class, e);
		} finally {
			// An error while closing turns an otherwise successful copy into false, since the
			// destination may not be fully written.
			try {
				if (source_stream != null) source_stream.close();
				if (destination_stream != null) {
					destination_stream.flush();
					destination_stream.close();
				}
			} catch (Exception e) {
				LogUtilities.show(FileUtilities.class, e);
				result = false;
			}
		}
		return result;
	}

	public static boolean copy(File source_file, String destination_filename) {
		boolean result = false;
		if (source_file.exists()) {
			File file = new File(destination_filename);
			// An existing destination is deleted before copying; a missing source returns false
			// without touching the destination.
			if (file.exists()) file.delete();
			result = copy(source_file, file);
		}
		return result;
	}

	public static boolean copy(String source_filename, String destination_filename) {
		return copy(new File(source_filename), destination_filename);
	}
	
	public static boolean create(String filename) {
		File file = new File(filename);
		try {
			file.createNewFile();
		} catch (Exception e) {
			LogUtilities.show(FileUtilities.class, e);
		}
		// Reports existence rather than creation, so a file that already existed also yields true.
		return file.exists();
	}
}
