/*
 * Static helpers for the proxy: one deletes the plain files in a cache directory, the other turns
 * an exception's stack trace into a string.
 */
package com.calsavex.funmily.activity.util.proxy;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for the local proxy.
 */
public class Utils {

	/** Deletes the files in dir; the dir itself stays. */
	public static void clearCacheFile(String dir) {
		File[] files = new File(dir).listFiles();
		// listFiles gives null for a missing path or for a file, and that means there is nothing
		// to clear.
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Subdirectories and their contents are left as they are.
			if (file.isFile()) {
				file.delete();
			}
		}
	}

	/** The exception with its stack trace, for the log. */
	public static String getExceptionMessage(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
