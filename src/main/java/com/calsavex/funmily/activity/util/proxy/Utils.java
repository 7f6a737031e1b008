package com.calsavex.funmily.activity.util.proxy;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers of the prebuffering proxy.
 */
public class Utils {

	/** Deletes the files of the buffer folder */
	public static void clearCacheFile(String dir) {
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					f.delete();
				}
			}
		}
	}

	public static String getExceptionMessage(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
