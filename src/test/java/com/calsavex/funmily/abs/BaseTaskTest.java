/*
 * Drives real app tasks against a local server and box and checks which listener callback each
 * reply reaches. Each test gets fresh servers, with the app's request address pointed at the
 * server. run() starts a task and waits for any callback, and the recording listener turns that
 * callback into a string the tests compare. One test uses a bare JDK HTTP server instead, to send
 * a fixed failure reply.
 */
package com.calsavex.funmily.abs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calsavex.funmily.Looping;
import com.calsavex.funmily.activity.controller.BoxConnecetedStateController;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.task.box.BoxCommandTask;
import com.calsavex.funmily.task.userHandler.GetUserTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.sun.net.httpserver.HttpServer;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.box.BoxStandIn;
import standin.server.ServerStandIn;

/** BaseTask's reply rules through real tasks against the stand-in server and box. */
@RunWith(RobolectricTestRunner.class)
public class BaseTaskTest {

	private ServerStandIn server;
	private BoxStandIn box;

	/** What a listener heard: "ok", "fail:<msg>:<code>" or "cancel" */
	static class Heard<T> implements OnTaskCompleteListener<T> {
		/**
		 * Set last in each callback and volatile, so once the polling side sees it non-null, the
		 * result written just before it is visible too.
		 */
		volatile String what;
		T result;

		public void onTaskComplete(T t) {
			result = t;
			what = "ok";
		}

		public void onTaskLoadMoreComplete(T t) {
		}

		public void onTaskFailed(String msg, int code) {
			what = "fail:" + msg + ":" + code;
		}

		public void onTaskCancel() {
			what = "cancel";
		}
	}

	@Before
	public void start() {
		server = ServerStandIn.start();
		box = BoxStandIn.start();
		server.setBoxUrl(box.baseUrl());
		// A static setting: tasks built after this point send their requests to this server.
		Constants.requesturl = server.baseUrl();
	}

	@After
	public void stop() {
		box.stop();
		server.stop();
	}

	private <T extends Serializable> Heard<T> run(BaseTask<T> task, Heard<T> heard) throws Exception {
		task.start();
		// Ten seconds for any of the three recording callbacks; assertTrue fails the test if none
		// arrives. The load-more callback leaves what unset, so it never ends the wait.
		assertTrue(Looping.until(() -> heard.what != null, 10000));
		return heard;
	}

	@Test
	public void successAndOtherCodes() throws Exception {
		server.addUser("13800000001", "abc123");
		Heard<User> ok = new Heard<User>();
		run(new GetUserTask(RuntimeEnvironment.getApplication(), new GetUserTask.GetUserRequest("13800000001", "abc123"), ok), ok);
		assertEquals("ok", ok.what);
		assertEquals("13800000001", ok.result.accountName);

		Heard<User> wrong = new Heard<User>();
		run(new GetUserTask(RuntimeEnvironment.getApplication(), new GetUserTask.GetUserRequest("13800000001", "nope"), wrong), wrong);
		// The message reaches the listener with the code already appended: the fail string is the
		// message 密码错误:803 followed by the code 803.
		assertEquals("fail:密码错误:803:803", wrong.what);
	}

	@Test
	public void code701CancelsAndMarksTheBoxAppClosed() throws Exception {
		// With the box not in the foreground, the command ends in onTaskCancel rather than
		// onTaskFailed, and the shared connected state is left at 23.
		box.setForeground(false);
		Heard<Boolean> heard = new Heard<Boolean>();
		run(new BoxCommandTask(RuntimeEnvironment.getApplication(),
				new BoxCommandTask.BoxCommandTaskRequest(6, box.deviceId(), "p1", "", "", ""), heard), heard);
		assertEquals("cancel", heard.what);
		assertEquals(23, BoxConnecetedStateController.curConnectedState);
	}

	@Test
	public void codeAbove1000HidesTheMessage() throws Exception {
		// Port 0 binds any free port, which is read back below to build the task's url.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			// A failure reply with returnCode 1002 and its own message; the expected fail string
			// shows the listener gets a fixed message instead of db down, with the code appended
			// as in the 803 case.
			byte[] b = "{\"result\":\"fail\",\"returnCode\":1002,\"returnMsg\":\"db down\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		try {
			Heard<Boolean> heard = new Heard<Boolean>();
			BoxCommandTask task = new BoxCommandTask(RuntimeEnvironment.getApplication(),
					new BoxCommandTask.BoxCommandTaskRequest(6, "d", "p1", "", "", ""), heard);
			// Replaces the url the constructor set, before start(), so the command goes to this
			// local server.
			task.url = "http://127.0.0.1:" + http.getAddress().getPort() + "/family/command/boxCommand";
			run(task, heard);
			assertEquals("fail:数据异常:1002:1002", heard.what);
		} finally {
			// Stops without waiting for open exchanges.
			http.stop(0);
		}
	}
}
