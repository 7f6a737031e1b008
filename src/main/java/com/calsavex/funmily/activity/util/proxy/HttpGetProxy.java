/*
 * Serves media over a local socket by joining a stored head of a file to the rest of the remote
 * file. getLocalURL turns a remote URL into a proxy URL. prebuffer saves the first bytes in a file
 * named from the remote URL's hash. serve answers each GET with the stored bytes from the asked
 * offset, then streams the rest from the remote, starting where the stored part ends.
 * asynStartProxy must run before clients connect; stopLocalServer ends the accept loop, and the
 * copy loops stop at their next check of running, a flag shared by all threads and volatile for
 * that reason.
 */
package com.calsavex.funmily.activity.util.proxy;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;

/**
 * A local HTTP proxy on loopback. A proxy URL carries the remote host, port and path
 * (http://127.0.0.1:&lt;port&gt;/&lt;host&gt;:&lt;port&gt;&lt;path&gt;). prebuffer() stores the head of the
 * remote file in the buffer dir; a GET for a proxy URL is answered from that head and then from
 * the remote, with Range requests honoured.
 */
public class HttpGetProxy {
	private static final String TAG = HttpGetProxy.class.getSimpleName();
	/**
	 * Limit on the size of a request head; a longer head is cut at this size and parsed as it is.
	 */
	private static final int MAX_HEAD = 16 * 1024;

	private final int localPort;
	/**
	 * Read by the accept, prebuffer and serve threads; clearing it ends their loops at their next
	 * check.
	 */
	private volatile boolean running;
	private ServerSocket serverSocket;

	public HttpGetProxy(int localPort) {
		this.localPort = localPort;
	}

	/** Starts listening on loopback in a background thread. */
	public void asynStartProxy() {
		running = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ServerSocket server = new ServerSocket();
					// Lets a restarted proxy bind the port again while old connections on it are
					// still closing.
					server.setReuseAddress(true);
					// Bound to C.LOCAL_IP_ADDRESS, the same host that getLocalURL and prebuffer
					// put in proxy URLs.
					server.bind(new InetSocketAddress(InetAddress.getByName(C.LOCAL_IP_ADDRESS), localPort));
					// Published under the lock, so either stopLocalServer sees the socket and
					// closes it, or running is already false and the socket is closed here;
					// without this, a stop that came before the bind would leave the port open.
					synchronized (HttpGetProxy.this) {
						serverSocket = server;
						if (!running) {
							server.close();
							return;
						}
					}
					while (running) {
						// accept blocks; when stopLocalServer closes the socket, accept throws and
						// the loop ends through the catch.
						final Socket client = server.accept();
						// One thread per connection, so a long media stream does not hold up new
						// requests.
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(client);
							}
						}, TAG + "-client").start();
					}
				} catch (IOException e) {
					// An exception after a stop is the normal way out and is not logged.
					if (running) {
						Log.e(TAG, "proxy stopped: " + e);
					}
				}
			}
		}, TAG).start();
	}

	public synchronized void stopLocalServer() {
		running = false;
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
			serverSocket = null;
		}
	}

	/**
	 * @return [0] the proxy URL of remoteUrl, [1] remoteUrl itself (both remoteUrl when it is no
	 *         http URL)
	 */
	public String[] getLocalURL(String remoteUrl) {
		try {
			URL url = new URL(remoteUrl);
			// A URL without a port gets C.HTTP_PORT written in, so serve always sees host:port.
			int port = url.getPort() == -1 ? C.HTTP_PORT : url.getPort();
			// getFile keeps the query string, so the path reaches serve exactly as given.
			String local = "http://" + C.LOCAL_IP_ADDRESS + ":" + localPort + "/" + url.getHost() + ":" + port + url.getFile();
			return new String[] { local, remoteUrl };
		} catch (MalformedURLException e) {
			// A string that is not a URL is returned as both entries.
			return new String[] { remoteUrl, remoteUrl };
		}
	}

	/**
	 * Starts storing the first size bytes of the file behind proxyUrl in the buffer dir.
	 * 
	 * @return the buffer file's path
	 */
	public String prebuffer(String proxyUrl, final int size) throws Exception {
		String prefix = "http://" + C.LOCAL_IP_ADDRESS + ":" + localPort;
		// Only URLs built for this proxy's host and port are accepted.
		if (!proxyUrl.startsWith(prefix + "/")) {
			throw new IllegalArgumentException("not a proxy url: " + proxyUrl);
		}
		// Gives the same remote string that serve will build, so both use the same buffer file.
		final String remote = remoteOf(proxyUrl.substring(prefix.length()));
		final File file = bufferFile(remote);
		file.getParentFile().mkdirs();
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(remote).openConnection();
					// Asks for bytes 0 to size-1, so size 1048576 gives bytes=0-1048575; if the
					// server ignores Range and sends the whole file, the left counter stops at
					// size.
					conn.setRequestProperty("Range", "bytes=0-" + (size - 1));
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buf = new byte[8192];
						int left = size, n;
						// Stops on a stop, after size bytes or at end of stream, so a file shorter
						// than size is saved whole.
						while (running && left > 0 && (n = in.read(buf, 0, Math.min(buf.length, left))) != -1) {
							out.write(buf, 0, n);
							left -= n;
						}
					} finally {
						out.close();
						in.close();
					}
				} catch (IOException | RuntimeException e) {
					Log.e(TAG, "prebuffer " + remote + ": " + e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}, TAG + "-prebuffer").start();
		// Returned before any byte is written; serve uses whatever length the file has at the
		// moment it is asked.
		return file.getAbsolutePath();
	}

	/** "/host:port/path?query" back to the remote URL */
	private static String remoteOf(String target) {
		String hostAndPath = target.startsWith("/") ? target.substring(1) : target;
		return "http://" + (hostAndPath.contains("/") ? hostAndPath : hostAndPath + "/");
	}

	private static File bufferFile(String remoteUrl) {
		// Named by the remote URL's hashCode in hex, so prebuffer and serve, given the same remote
		// string, find the same file.
		return new File(C.getBufferDir(), Integer.toHexString(remoteUrl.hashCode()) + ".buf");
	}

	private void serve(Socket client) {
		HttpURLConnection conn = null;
		try {
			String head = readHead(client.getInputStream());
			OutputStream out = client.getOutputStream();
			// The target is the text between HTTP_REQUEST_BEGIN and the first
			// HTTP_REQUEST_LINE1_END.
			int end = head.indexOf(C.HTTP_REQUEST_LINE1_END);
			// A request that does not start with HTTP_REQUEST_BEGIN gets an empty 405 and the
			// connection closes.
			if (!head.startsWith(C.HTTP_REQUEST_BEGIN) || end < 0) {
				out.write((C.HTTP_RESPONSE_BEGIN + "405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close" + C.HTTP_BODY_END).getBytes("UTF-8"));
				return;
			}
			String remote = remoteOf(head.substring(C.HTTP_REQUEST_BEGIN.length(), end));
			long start = rangeStart(head);
			File file = bufferFile(remote);
			// The buffer may still be growing while prebuffer runs; this reply uses its length as
			// it is now.
			long cached = file.exists() ? file.length() : 0;
			// only what the buffer lacks is asked of the remote
			long from = Math.max(start, cached);

			// With 500000 bytes stored, a request from 0 fetches from 500000, and a request from
			// 800000 fetches from 800000.
			conn = (HttpURLConnection) new URL(remote).openConnection();
			// From 0 no Range is sent, so a plain 200 is expected.
			if (from > 0) {
				conn.setRequestProperty("Range", "bytes=" + from + "-");
			}
			int code = conn.getResponseCode();
			long total = -1;
			InputStream remoteIn = null;
			if (code == HttpURLConnection.HTTP_PARTIAL) {
				String range = conn.getHeaderField("Content-Range");
				// Content-Range has the form bytes a-b/total; if the total is given as *, total
				// stays -1 and Content-Length is left out.
				if (range != null && range.lastIndexOf('/') >= 0 && !range.endsWith("*")) {
					total = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
				}
				remoteIn = conn.getInputStream();
			} else if (code == HttpURLConnection.HTTP_OK) {
				total = conn.getContentLengthLong();
				remoteIn = conn.getInputStream();
				// the remote ignored the range: drop what the client has or the buffer gives
				long skip = from;
				// skip may skip fewer bytes than asked, so it loops; a result of 0 or less ends
				// the loop.
				while (skip > 0) {
					long n = remoteIn.skip(skip);
					if (n <= 0) {
						break;
					}
					skip -= n;
				}
			} else if (code == 416 && start < cached) {
				// the whole file is in the buffer
				total = cached;
			} else {
				// Any other status is passed on to the client with an empty body.
				out.write((C.HTTP_RESPONSE_BEGIN + code + " " + conn.getResponseMessage() + "\r\nContent-Length: 0\r\nConnection: close" + C.HTTP_BODY_END).getBytes("UTF-8"));
				return;
			}

			StringBuilder response = new StringBuilder(C.HTTP_RESPONSE_BEGIN);
			// Any Range header, even bytes=0-, gives 206; the search for a line feed then range:
			// matches the header at the start of any line after the request line.
			boolean partial = start > 0 || head.toLowerCase(Locale.US).contains("\nrange:");
			response.append(partial ? "206 Partial Content" : "200 OK");
			String type = conn.getContentType();
			response.append("\r\nContent-Type: ").append(type != null ? type : "application/octet-stream");
			response.append("\r\nAccept-Ranges: bytes");
			if (total >= 0) {
				// Lengths count from start: total 1000 and start 400 give Content-Length 600 and
				// Content-Range bytes 400-999/1000.
				response.append("\r\nContent-Length: ").append(total - start);
				if (partial) {
					response.append("\r\nContent-Range: bytes ").append(start).append('-').append(total - 1).append('/').append(total);
				}
			}
			// Every response closes its connection, so each client connection carries one request.
			response.append("\r\nConnection: close").append(C.HTTP_BODY_END);
			out.write(response.toString().getBytes("UTF-8"));

			byte[] buf = new byte[8192];
			// The stored part is sent first, from start to the buffer's end; in this case from
			// equals cached, so the remote stream starts where the stored bytes stop, with no gap.
			if (start < cached) {
				RandomAccessFile raf = new RandomAccessFile(file, "r");
				try {
					raf.seek(start);
					long left = cached - start;
					int n;
					while (left > 0 && (n = raf.read(buf, 0, (int) Math.min(buf.length, left))) != -1) {
						out.write(buf, 0, n);
						left -= n;
					}
				} finally {
					raf.close();
				}
			}
			if (remoteIn != null) {
				int n;
				// Copies until end of stream or a stop; a player closing the socket makes write
				// throw, which goes to the catch.
				while (running && (n = remoteIn.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				remoteIn.close();
			}
			out.flush();
		} catch (IOException | RuntimeException e) {
			// mostly the player closing the connection (seek or stop)
			Log.d(TAG, "serve: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int b;
		// Reads one byte at a time so nothing after the head is taken from the stream; it stops at
		// HTTP_BODY_END, at MAX_HEAD bytes or at end of stream.
		while (head.size() < MAX_HEAD && (b = in.read()) != -1) {
			head.write(b);
			// The end check runs only after a line feed, so the string is rebuilt once per line
			// rather than once per byte.
			if (b == '\n' && head.toString("UTF-8").endsWith(C.HTTP_BODY_END)) {
				break;
			}
		}
		return head.toString("UTF-8");
	}

	/** The first byte of "Range: bytes=N-", else 0 */
	private static long rangeStart(String head) {
		// Range: bytes=400- gives 400, while bytes=-500, whose dash comes first, and a missing
		// header both give 0.
		for (String line : head.split("\r\n")) {
			String lower = line.toLowerCase(Locale.US);
			if (lower.startsWith("range:") && lower.contains("bytes=")) {
				String value = lower.substring(lower.indexOf("bytes=") + 6);
				int dash = value.indexOf('-');
				if (dash > 0) {
					// A value that is not a number throws NumberFormatException, which serve
					// catches before closing the connection.
					return Long.parseLong(value.substring(0, dash).trim());
				}
			}
		}
		return 0;
	}
}
