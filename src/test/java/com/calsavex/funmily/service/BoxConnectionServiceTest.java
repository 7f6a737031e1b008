/*
 * Tests BoxConnectionService, started for the connected box with its address and chatPort as
 * MainActivity would start it. The service keeps one TCP connection to the box. Keys sent from the
 * remote make the box push events back, which the service turns into local broadcasts and into new
 * states on BoxConnecetedStateController and BoxNetStateController. Both controllers are given
 * starting states first, so a changed state shows that the service set it.
 */
package com.calsavex.funmily.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.controller.BoxConnecetedStateController;
import com.calsavex.funmily.activity.controller.BoxNetStateController;
import com.calsavex.funmily.activity.remotecontrol.RemoteContorlHelper;
import com.calsavex.funmily.activity.remotecontrol.RemoteControlActivity;
import com.calsavex.funmily.application.ActivityMgr;
import com.calsavex.funmily.model.box.UdpReceiveModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The box's push channel: events it sends over TCP come out as local broadcasts and box states. */
@RunWith(RobolectricTestRunner.class)
public class BoxConnectionServiceTest {

	private final JobWorld world = JobWorld.start();
	private ServiceController<BoxConnectionService> service;

	@After
	public void tearDown() {
		// The service is destroyed first so its connection closes before the world stops.
		service.destroy();
		RemoteContorlHelper.getInstance().setCurConnectedDevice(null);
		ActivityMgr.getInstance().finishActivities();
		world.stop();
	}

	@Test
	public void pushedEventsReachTheScreensAsBroadcasts() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		// A copy-on-write list lets the wait condition read it while broadcasts are added.
		final List<String> heard = new CopyOnWriteArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each broadcast is stored as its action followed by the "vol" extra, or -1 when
				// that extra is missing. A volume change with vol 55 becomes
				// ACTION_ON_VOLUME_CHANGE + "55".
				heard.add(intent.getAction() + intent.getIntExtra("vol", -1));
			}
		}, BoxConnActions.addBoxConnAction());
		// Starting states 18 and 17, so 23 and 16 at the end can only come from the service.
		BoxConnecetedStateController.getController().changeBoxConnectedState(18);
		BoxNetStateController.getController().changeBoxState(17);

		// as MainActivity starts it for the connected box
		UdpReceiveModel box = world.connectBox();
		RemoteContorlHelper.getInstance().changeConnectedBox(box);
		Intent start = new Intent(app, BoxConnectionService.class).putExtra("ip", box.address).putExtra("port", box.chatPort);
		// The service is created, then started with flags 0 and startId 1. Within 5000 ms the box
		// must see exactly one connection.
		service = Robolectric.buildService(BoxConnectionService.class, start).create().startCommand(0, 1);
		assertTrue(Looping.until(() -> world.box.connections() == 1, 5000));

		// volume up and home on the remote: the box changes and tells the app
		RemoteControlActivity remote = Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
		remote.findViewById(R.id.btn_volume_up).performClick();
		remote.findViewById(R.id.btn_home).performClick();
		// Volume up must come back as a volume change with 55, and home as
		// ACTION_ON_BOX_APP_BACKGROUND with no vol.
		assertTrue(Looping.until(() -> heard.contains(BoxConnActions.ACTION_ON_VOLUME_CHANGE + "55")
				&& heard.contains(BoxConnActions.ACTION_ON_BOX_APP_BACKGROUND + "-1"), 10000));
		assertEquals(23, BoxConnecetedStateController.curConnectedState);
		assertEquals(16, BoxNetStateController.getController().curState);
	}
}
