/*
 * Starts an HttpServer in the same process on a free loopback port with two endpoints and runs
 * HelloTask, an AbsTask subclass, against them. /api/hello decodes the form body and echoes it
 * with the token header as JSON, and answers 405 to any method but POST. /api/plain returns text
 * that is not JSON. The listener writes the result, the failure code and the calling looper into
 * heard, and waitHeard drains the main looper until the looper slot is filled.
 */
package com.obtazo.library.abs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtazo.library.listener.OnTaskCompleteListener;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

/** AbsTask against a local endpoint: url, form body, headers, parsed result on the main thread, failures. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AbsApplication.class)
public class AbsTaskTest {

	private HttpServer server;
	/**
	 * Slot 0 holds the parsed result, slot 1 the failure code, and slot 2 the looper of whichever
	 * callback ran. Only slot 2 is waited on.
	 */
	private final Object[] heard = new Object[3];

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through
		// getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/hello", ex -> {
			// The whole body is decoded, so a form body of name=ann arrives as that text.
			String body = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
			byte[] reply = ("{\"echo\":" + JSONObject.quote(body + "|" + ex.getRequestHeaders().getFirst("token")) + "}").getBytes("UTF-8");
			// Any method but POST gets 405, and the second test expects that status as its failure
			// code.
			ex.sendResponseHeaders(ex.getRequestMethod().equals("POST") ? 200 : 405, reply.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(reply); }
		});
		server.createContext("/api/plain", ex -> {
			ex.sendResponseHeaders(200, 4);
			try (OutputStream out = ex.getResponseBody()) { out.write("oops".getBytes()); }
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	class HelloTask extends AbsTask<String> {
		final String method;

		HelloTask(String method, AbsRequest request) {
			super(RuntimeEnvironment.getApplication(), request, new OnTaskCompleteListener<String>() {
				public void onTaskComplete(String result) { heard[0] = result; heard[2] = Looper.myLooper(); }
				public void onTaskLoadMoreComplete(String result) { }
				public void onTaskFailed(String message, int code) { heard[1] = code; heard[2] = Looper.myLooper(); }
				public void onTaskCancel() { }
			});
			this.method = method;
		}

		/**
		 * The second test passes a full URL as the method name and still expects the bad-JSON
		 * failure, so an absolute name must not get this prefix.
		 */
		@Override protected String getRequesturl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/"; }
		@Override protected String getApiMethodName() { return method; }
		@Override protected java.util.HashMap<String, String> initHeaders() {
			java.util.HashMap<String, String> h = new java.util.HashMap<>();
			h.put("token", "t1");
			return h;
		}
		/**
		 * getString throws JSONException when echo is missing or the reply was not JSON.
		 */
		@Override protected String praseJson(JSONObject json) throws Throwable { return json.getString("echo"); }
	}

	public static class HelloRequest extends AbsRequest {
		public String name = "ann";
	}

	private void waitHeard() throws InterruptedException {
		// Waits at most 500 rounds of 10 ms. Each idle runs whatever the task posted to the main
		// looper.
		for (int i = 0; i < 500 && heard[2] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void postsBodyAndHeadersAndDeliversParsedResultOnMainThread() throws Exception {
		new HelloTask("hello", new HelloRequest()).start();
		waitHeard();
		// The text before the bar comes from HelloRequest's public field and the text after it
		// from the header set in initHeaders.
		assertEquals("name=ann|t1", heard[0]);
		assertSame(Looper.getMainLooper(), heard[2]);
	}

	@Test
	public void failsWithTheHttpStatusOrOnBadJson() throws Exception {
		HelloTask task = new HelloTask("hello", new HelloRequest());
		// Switching the task to GET makes the server answer 405.
		task.method_type = com.obtazo.library.manager.HttpManger.MethodType.get;
		task.start();
		waitHeard();
		assertEquals(405, heard[1]);
		assertNull(heard[0]);

		// Only the looper slot is cleared, so waitHeard waits for the second task while slot 1
		// still holds 405 until it is overwritten.
		heard[2] = null;
		new HelloTask("http://127.0.0.1:" + server.getAddress().getPort() + "/api/plain", null).start();
		waitHeard();
		// The plain endpoint answers 200 with text that is not JSON, and the failure code expected
		// for it is -2, not the HTTP status.
		assertEquals(-2, heard[1]);
	}
}
