/*
 * Sets up a connected box the way pairing leaves it, with saved preferences and a running push
 * service, then presses disconnect on the logout screen. Afterwards the service must be stopped,
 * the saved box keys cleared, the net state controller set to 15 and the screen finishing.
 */
package com.calsavex.funmily.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.controller.BoxNetStateController;
import com.calsavex.funmily.application.ActivityMgr;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.service.BoxConnectionService;
import com.obtazo.library.util.PreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Disconnecting from the box: the push channel service is stopped and the saved box is forgotten. */
@RunWith(RobolectricTestRunner.class)
public class LogoutBoxActivityTest {

	/**
	 * Built per test instance, which JUnit creates for each test, so every test gets a fresh
	 * world.
	 */
	private final JobWorld world = JobWorld.start();

	@After
	public void tearDown() {
		// Screens still open are finished before the world they talk to stops.
		ActivityMgr.getInstance().finishActivities();
		world.stop();
	}

	@Test
	public void disconnectStopsTheServiceAndForgetsTheBox() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		UdpReceiveModel box = world.connectBox();
		// the box as the QR pairing saves it, and its push channel running
		PreferencesUtil.writeString("deviceId", box.deviceId);
		PreferencesUtil.writeString("ip", box.address);
		PreferencesUtil.writeInt("httpPort", box.port);
		PreferencesUtil.writeString("chatPort", box.chatPort + "");
		app.startService(new Intent(app, BoxConnectionService.class).putExtra("ip", box.address).putExtra("port", box.chatPort));

		LogoutBoxActivity a = Robolectric.buildActivity(LogoutBoxActivity.class).setup().get();
		// The click is made only once the screen's opening animation has finished, waiting up to
		// two seconds.
		assertTrue(Looping.until(a::hasFinishAnimation, 2000));
		a.findViewById(R.id.tv_box_logout).performClick();
		// The next service stop the application recorded must be the push service.
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(BoxConnectionService.class.getName(), stopped.getComponent().getClassName());
		assertNull(PreferencesUtil.readString("deviceId"));
		assertNull(PreferencesUtil.readString("ip"));
		assertNull(PreferencesUtil.readString("chatPort"));
		assertEquals(15, BoxNetStateController.getController().curState);
		assertTrue(a.isFinishing());
	}
}
