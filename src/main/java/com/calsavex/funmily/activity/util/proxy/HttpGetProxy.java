package com.calsavex.funmily.activity.util.proxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * A local HTTP proxy for video playback: GETs to 127.0.0.1:port are relayed to the remote host,
 * and prebuffer reads the start of a video ahead into the buffer folder.
 */
public class HttpGetProxy {

	private final int localPort;
	private ServerSocket server;
	private volatile String remoteHost;

	public HttpGetProxy(int localPort) {
		this.localPort = localPort;
	}

	/** Starts serving on its own thread */
	public void asynStartProxy() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					server = new ServerSocket(localPort, 8, InetAddress.getByName(C.LOCAL_IP_ADDRESS));
					while (!server.isClosed()) {
						final Socket s = server.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								relay(s);
							}
						}).start();
					}
				} catch (IOException e) {
					// closed by stopLocalServer
				}
			}
		}, "HttpGetProxy").start();
	}

	/**
	 * @return [0] the address of the remote URL on this proxy, [1] the remote URL
	 */
	public String[] getLocalURL(String remoteUrl) {
		URL u;
		try {
			u = new URL(remoteUrl);
		} catch (IOException e) {
			return new String[]{remoteUrl, remoteUrl};
		}
		remoteHost = u.getProtocol() + "://" + u.getAuthority();
		String path = u.getFile().isEmpty() ? "/" : u.getFile();
		return new String[]{"http://" + C.LOCAL_IP_ADDRESS + ":" + localPort + path, remoteUrl};
	}

	/** Reads up to size bytes of url into the buffer folder; returns the file */
	public String prebuffer(String url, int size) throws Exception {
		File dir = new File(C.getBufferDir());
		dir.mkdirs();
		File file = new File(dir, Integer.toHexString(url.hashCode()));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = c.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[8192];
			int total = 0, n;
			while (total < size && (n = in.read(buf, 0, Math.min(buf.length, size - total))) > 0) {
				out.write(buf, 0, n);
				total += n;
			}
		} finally {
			out.close();
			in.close();
			c.disconnect();
		}
		return file.getPath();
	}

	public void stopLocalServer() {
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void relay(Socket s) {
		try {
			InputStream in = s.getInputStream();
			StringBuilder head = new StringBuilder();
			int b;
			while ((b = in.read()) != -1) {
				head.append((char) b);
				if (head.toString().endsWith(C.HTTP_BODY_END)) {
					break;
				}
			}
			String request = head.toString();
			if (!request.startsWith(C.HTTP_REQUEST_BEGIN) || remoteHost == null) {
				s.close();
				return;
			}
			String path = request.substring(C.HTTP_REQUEST_BEGIN.length(), request.indexOf(C.HTTP_REQUEST_LINE1_END));
			HttpURLConnection c = (HttpURLConnection) new URL(remoteHost + path).openConnection();
			for (String line : request.split("\r\n")) {
				if (line.regionMatches(true, 0, "Range:", 0, 6)) {
					c.setRequestProperty("Range", line.substring(6).trim());
				}
			}
			int code = c.getResponseCode();
			OutputStream out = s.getOutputStream();
			StringBuilder reply = new StringBuilder(C.HTTP_RESPONSE_BEGIN + code + " " + c.getResponseMessage() + "\r\n");
			for (String h : new String[]{"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}) {
				if (c.getHeaderField(h) != null) {
					reply.append(h).append(": ").append(c.getHeaderField(h)).append("\r\n");
				}
			}
			reply.append("Connection: close\r\n\r\n");
			out.write(reply.toString().getBytes("UTF-8"));
			InputStream body = code < 400 ? c.getInputStream() : c.getErrorStream();
			if (body != null) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = body.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				body.close();
			}
			out.flush();
			s.close();
		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}
}
