/*
 * Turns server paths into full media URLs against Constants.mediaurl, and unpacks zip archives off
 * the calling thread.
 */
package com.calsavex.funmily.util;

import android.text.TextUtils;

import com.calsavex.funmily.common.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Media addresses the server gives as relative paths, and zip unpacking.
 */
public final class FileUtils {

	public interface unZipFinishListener {
		void onZipSuccess();

		void onZipFailed();
	}

	/** A relative media path made absolute with Constants.mediaurl; full URLs stay */
	public static String getMediaUrl(String path) {
		if (TextUtils.isEmpty(path) || path.startsWith("http") || path.startsWith("file:")) {
			return path;
		}
		String base = Constants.mediaurl;
		// For example, a base ending in a slash and the path /a/b.jpg give the base plus a/b.jpg,
		// not a double slash.
		if (path.startsWith("/") && base.endsWith("/")) {
			path = path.substring(1);
		}
		return base + path;
	}

	/** The thumbnail of an image from the CDN */
	public static String getLittleSizeMediaUrl(String path) {
		String url = getMediaUrl(path);
		// A URL that already has a query is returned untouched, so the suffix is added only once.
		if (TextUtils.isEmpty(url) || url.contains("?")) {
			return url;
		}
		return url + "?imageView2/2/w/300";
	}

	/** Unpacks the zip into destDir on a worker thread, then tells the listener */
	public static void unzip(final File zip, final String destDir, final unZipFinishListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = unzip(zip, destDir);
				// The listener runs on the worker thread, not the main one, so it must post any
				// view change.
				if (listener != null) {
					if (ok) {
						listener.onZipSuccess();
					} else {
						listener.onZipFailed();
					}
				}
			}
		}).start();
	}

	private static boolean unzip(File zip, String destDir) {
		try {
			ZipFile zf = new ZipFile(zip);
			try {
				File root = new File(destDir).getCanonicalFile();
				Enumeration<? extends ZipEntry> entries = zf.entries();
				byte[] buf = new byte[8192];
				while (entries.hasMoreElements()) {
					ZipEntry e = entries.nextElement();
					// Canonical form resolves dot-dot parts, so the check below compares real
					// locations. Its separator stops a sibling such as dest2 from passing as
					// inside dest.
					File out = new File(root, e.getName()).getCanonicalFile();
					// entries may not leave the target folder
					if (!out.equals(root) && !out.getPath().startsWith(root.getPath() + File.separator)) {
						// Files already written by earlier entries stay on disk when this returns
						// false.
						return false;
					}
					if (e.isDirectory()) {
						out.mkdirs();
						continue;
					}
					out.getParentFile().mkdirs();
					InputStream in = zf.getInputStream(e);
					OutputStream os = new FileOutputStream(out);
					int n;
					while ((n = in.read(buf)) > 0) {
						os.write(buf, 0, n);
					}
					os.close();
					in.close();
				}
			} finally {
				zf.close();
			}
			return true;
		} catch (Exception e) {
			// Any I/O or zip error ends in false; the listener cannot tell a bad archive from a
			// failed write.
			return false;
		}
	}
}
