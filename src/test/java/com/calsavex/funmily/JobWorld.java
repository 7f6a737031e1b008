/*
 * Sets up and tears down the world each job test runs in. The constructor starts the server and
 * the box on loopback, tells the server the box's URL and points the app's server settings at the
 * server. It then runs the app's server-URL task and blocks until the upload base points at the
 * server. `signIn` and `connectBox` add a logged-in user and a connected box on request. `stop`
 * ends every open activity, clears the process-wide user, login and box state, and stops both
 * servers.
 */
package com.calsavex.funmily;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calsavex.funmily.activity.controller.BoxConnecetedStateController;
import com.calsavex.funmily.activity.dbhelper.UserDbHelper;
import com.calsavex.funmily.application.ActivityMgr;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.manager.NetWorkChangeManager;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.task.GetServerUrlTask;
import com.calsavex.funmily.task.userHandler.GetUserTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.box.BoxStandIn;
import standin.server.ServerStandIn;

/**
 * The world a job test runs in: the stand-in server and box on loopback, the app's server setting
 * pointed at the server, and (on demand) a signed-in user and a connected box, set up through the
 * app's own login task and device setting.
 */
public final class JobWorld {

	public final ServerStandIn server;
	public final BoxStandIn box;

	private JobWorld() {
		server = ServerStandIn.start();
		box = BoxStandIn.start();
		// The server needs the box's URL before any test asks it for box addresses.
		server.setBoxUrl(box.baseUrl());
		// the process-wide network watcher registers anew with this test's application (MainActivity unregisters it)
		ReflectionHelpers.setStaticField(NetWorkChangeManager.class, "mNetWorkChange", null);
		System.setProperty("funmily.server", server.baseUrl());
		// The server URL is set both as a system property and in `Constants.requesturl`, so code
		// reading either one reaches this test's server.
		Constants.requesturl = server.baseUrl();
		// the network watch on this test's application: the app's statics outlive the one they were made with
		NetWorkChangeManager.registerWifiStateChangeListener();
		// the server's own bases (CDN, upload), as MApplication asks for them at start
		new GetServerUrlTask(RuntimeEnvironment.getApplication(), null, null).start();
		try {
			// Waits up to 10 s until the upload URL taken from the server starts with its base.
			// The constructor cannot throw checked exceptions, so they are wrapped.
			assertTrue(Looping.until(() -> Constants.cncUploadUrl.startsWith(server.baseUrl()), 10000));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static JobWorld start() {
		return new JobWorld();
	}

	/** Registers an account on the server and logs in with the app's login task, as LoginActivity does. */
	public User signIn(String mobile, String password) throws Exception {
		// The account must exist on the server before the login task runs, or the login fails.
		server.addUser(mobile, password);
		// A one-element array lets the callback hand the user back to this method.
		final User[] user = new User[1];
		GetUserTask task = new GetUserTask(RuntimeEnvironment.getApplication(),
				new GetUserTask.GetUserRequest(mobile, password), new OnTaskCompleteListener<User>() {
					public void onTaskComplete(User u) {
						user[0] = u;
					}

					public void onTaskLoadMoreComplete(User u) {
					}

					public void onTaskFailed(String msg, int code) {
						// A login failure turns into an AssertionError carrying the message and
						// code.
						throw new AssertionError(msg + ":" + code);
					}

					public void onTaskCancel() {
					}
				});
		task.start();
		assertTrue(Looping.until(() -> user[0] != null, 10000));
		// The user is saved the way the app saves it, so screens built later find a signed-in
		// user.
		UserDbHelper.saveUser(user[0]);
		return user[0];
	}

	/** The box as the app keeps it once its UDP announcement is taken (MainActivity's discovery). */
	public UdpReceiveModel connectBox() throws Exception {
		// The announcement uses loopback with the box's real ports and name, so the app's HTTP and
		// chat connections reach the box.
		UdpReceiveModel device = new UdpReceiveModel(new JSONObject().put("address", "127.0.0.1")
				.put("deviceId", box.deviceId()).put("port", box.httpPort()).put("chatPort", box.chatPort())
				.put("deviceName", box.deviceName()).put("type", 1).put("environment", Constants.v).toString());
		// The announcement is stamped with the current time.
		device.lastAliveTime = System.currentTimeMillis();
		Constants.map_group.put(device.deviceId, device);
		// The device goes both into the discovered-devices map and into the saved device info that
		// other screens read.
		Constants.saveDeviceInfo(device);
		// connected, its karaoke program in front (what the push channel reports once it connects)
		BoxConnecetedStateController.getController().changeBoxConnectedState(18);
		return device;
	}

	/** Also forgets the process-wide user and box, which outlive a test in the shared sandbox. */
	public void stop() {
		// screens a test left open end as Android ends them (stopped, destroyed, their receivers gone): the next test starts cold
		Map<String, ?> open = ReflectionHelpers.getField(ActivityMgr.getInstance(), "mActivities");
		// The loop walks a copy of the values, because destroying an activity may change the
		// manager's map while iterating.
		for (Object activity : new ArrayList<Object>(open.values())) {
			// Activities that are already destroyed are skipped, so none of them runs its
			// lifecycle methods twice.
			if (!((Activity) activity).isDestroyed()) {
				ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
				ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performStop",
						ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test end"));
				ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performDestroy");
			}
		}
		// This also calls the manager's `finishActivities`.
		ActivityMgr.getInstance().finishActivities();
		Constants.setUser(null);
		Constants.clearLoginInfo();
		Constants.map_group.clear();
		// The box and server are stopped only after the activities have ended, so nothing shutting
		// down still finds them gone.
		box.stop();
		server.stop();
	}
}
