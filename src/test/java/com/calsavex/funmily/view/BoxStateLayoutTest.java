/*
 * Checks how MainActivity shows the box's state. After signing in, the test marks the world's box
 * as connected in RemoteContorlHelper and starts BoxConnectionService itself with the box's chat
 * port. It finds the FloatingLayout that MainActivity added to the window manager and checks which
 * screens its two buttons open. It then broadcasts the not-connected action and checks that bar.
 * Last, it puts the box's app in the background twice, answers the prompt each time, and expects
 * the closed bar to hide again.
 */
package com.calsavex.funmily.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;

import com.calsavex.funmily.Hand;
import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.MainActivity;
import com.calsavex.funmily.activity.RemoteControllerActivity;
import com.calsavex.funmily.activity.ShakeActivity;
import com.calsavex.funmily.activity.remotecontrol.RemoteContorlHelper;
import com.calsavex.funmily.activity.remotecontrol.RemoteNoDeviceActivity;
import com.calsavex.funmily.service.BoxConnectionService;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The box's state on the main screen: the floating buttons once it is connected, its app behind (opened again from the bar), gone. */
@RunWith(RobolectricTestRunner.class)
public class BoxStateLayoutTest {

	/**
	 * A new instance per test method gives each test its own world.
	 */
	private final JobWorld world = JobWorld.start();

	@After
	public void stop() {
		world.stop();
	}

	@Test
	public void boxStates() throws Exception {
		world.signIn("13800000015", "123456");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		RemoteContorlHelper.getInstance().changeConnectedBox(world.connectBox()); // as its announcement would
		Intent channel = new Intent().putExtra("ip", "127.0.0.1").putExtra("port", world.box.chatPort()); // as MainActivity starts it
		// Creating the service and calling startCommand with flags 0 and start id 1 stands for the
		// system starting it.
		Robolectric.buildService(BoxConnectionService.class, channel).create().startCommand(0, 1);

		FloatingLayout floating = null;
		// If several FloatingLayouts are attached, the last one wins. If none is, floating stays
		// null and the next line throws NullPointerException.
		for (View v : ((ShadowWindowManagerImpl) shadowOf((WindowManager) a.getSystemService("window"))).getViews()) {
			floating = v instanceof FloatingLayout ? (FloatingLayout) v : floating;
		}
		View shake = floating.getChildAt(0);
		// The shake button shows only once the connection is up, and the test waits up to 5000 for
		// it.
		assertTrue(Looping.until(() -> shake.getVisibility() == View.VISIBLE, 5000)); // connected
		assertEquals(ShakeActivity.class.getName(), Hand.opens(a, shake));
		assertEquals(RemoteControllerActivity.class.getName(), Hand.opens(a, floating.getChildAt(1)));

		// idleFor moves the main looper's clock on by three seconds, so messages posted with a
		// delay in that span run now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the app's own news of the connection,
		Looping.until(() -> false, 1500); // and the box status it then asks for, are in
		// the network goes: the helper tells the box is not connected
		LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("com.calsavex.funmily.ACTION_ON_BOX_NOT_CONNECTED"));
		View none = a.findViewById(R.id.lay_box_not_connected);
		Hand.pause();
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals(RemoteNoDeviceActivity.class.getName(), Hand.opens(a, none));

		// The background change below must reach the app, so the test first waits until the box
		// reports a connection.
		assertTrue(Looping.until(() -> world.box.connections() > 0, 5000)); // the push channel
		View closed = a.findViewById(R.id.lay_box_closed);
		// Round 0 asks through setVodCount and round 1 through a click on the closed bar. Each
		// round must end with the bar GONE, so the next setForeground(false) yields a fresh
		// change.
		for (int way = 0; way < 2; way++) {
			world.box.setForeground(false);
			assertTrue(Looping.until(() -> closed.getVisibility() == View.VISIBLE, 5000));
			if (way == 0) {
				a.setVodCount(); // as on resume: the box's app answers 701, ShowDialog asks
			} else {
				closed.performClick(); // the bar asks
			}
			// Expects a dialog with this exact text and confirms it, which must lead to the
			// "opened" toast.
			Hand.ok("检测到盒子端演唱汇k歌未开启，是否开启？");
			assertTrue(Hand.toast("已开启应用"));
			assertTrue(Looping.until(() -> closed.getVisibility() == View.GONE, 5000));
		}
	}
}
