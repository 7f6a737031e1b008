/*
 * Splits a path string into folder, base name and extension, with the last '/' or '\\' as the end
 * of the folder; null input gives null.
 */
package com.lorvalio.ysmplayer.utils;

/**
 * File name parts: "/sdcard/a/song.mp4" has full path "/sdcard/a/", base name "song" and
 * extension "mp4". Both '/' and '\\' separate folders; a dot in a folder name is no extension.
 */
public class FilenameUtils {

	public static String getFullPath(String filename) {
		if (filename == null) {
			return null;
		}
		// With no separator the index is -1, so the result is "", and "C:\\a\\b.txt" gives
		// "C:\\a\\".
		return filename.substring(0, indexOfLastSeparator(filename) + 1);
	}

	public static String getBaseName(String filename) {
		if (filename == null) {
			return null;
		}
		String name = filename.substring(indexOfLastSeparator(filename) + 1);
		int dot = name.lastIndexOf('.');
		// Only the last dot counts: "a.tar.gz" gives "a.tar", and ".profile" gives "".
		return dot < 0 ? name : name.substring(0, dot);
	}

	public static String getExtension(String filename) {
		if (filename == null) {
			return null;
		}
		int dot = filename.lastIndexOf('.');
		// A dot at or before the last separator belongs to a folder, so "a.b/c" gives "" and
		// "a/c.tar.gz" gives "gz".
		return dot <= indexOfLastSeparator(filename) ? "" : filename.substring(dot + 1);
	}

	private static int indexOfLastSeparator(String filename) {
		return Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
	}
}
