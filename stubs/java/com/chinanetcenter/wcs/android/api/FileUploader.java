// Stand-in for ChinaNetCenter (Wangsu) WCS SDK's FileUploader: uploads by multipart POST (parts token, file) to the upload URL.
package com.chinanetcenter.wcs.android.api;

import android.os.Handler;
import android.os.Looper;

import com.chinanetcenter.wcs.android.entity.OperationMessage;
import com.chinanetcenter.wcs.android.listener.FileUploaderListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class FileUploader {

	private static volatile String uploadUrl;

	public static void setUploadUrl(String url) {
		uploadUrl = url;
	}

	public static void upload(String token, String filePath, FileUploaderListener listener) {
		upload(token, new File(filePath), listener);
	}

	/** Runs on its own thread; progress, success and failure reach the listener on the main thread. */
	public static void upload(final String token, final File file, final FileUploaderListener listener) {
		final String url = uploadUrl;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (url == null || url.isEmpty()) {
					fail(listener, 0, "upload url not set");
				} else if (file == null || !file.isFile()) {
					fail(listener, 0, "file not found: " + file);
				} else {
					post(url, token, file, listener);
				}
			}
		}, "FileUploader").start();
	}

	private static void post(String url, String token, File file, final FileUploaderListener listener) {
		String boundary = "----wcs" + System.nanoTime();
		byte[] head = ("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"token\"\r\n\r\n" + token + "\r\n"
				+ "--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		final int total = (int) file.length();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setFixedLengthStreamingMode(head.length + file.length() + tail.length);
			try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(file)) {
				out.write(head);
				byte[] buf = new byte[8192];
				int written = 0;
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					written += n;
					final int w = written;
					main(new Runnable() {
						@Override
						public void run() {
							listener.onProgress(w, total);
						}
					});
				}
				out.write(tail);
			}
			final int code = conn.getResponseCode();
			String body = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
			if (code == 200) {
				final JSONObject json = new JSONObject(body.isEmpty() ? "{}" : body);
				main(new Runnable() {
					@Override
					public void run() {
						listener.onSuccess(code, json);
					}
				});
			} else {
				// a 401 body is lost in streaming mode: the status line's text stands in
				String message = body.isEmpty() ? conn.getResponseMessage() : body;
				try {
					message = new JSONObject(body).optString("message", body);
				} catch (Exception e) {
					// not JSON: as above
				}
				fail(listener, code, message);
			}
		} catch (Exception e) {
			fail(listener, 0, String.valueOf(e.getMessage()));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream is = in) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			return new String(bos.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	private static void fail(final FileUploaderListener listener, int status, String message) {
		final OperationMessage msg = new OperationMessage(status, message);
		main(new Runnable() {
			@Override
			public void run() {
				listener.onFailure(msg);
			}
		});
	}

	private static void main(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
