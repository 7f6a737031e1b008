/*
 * Tests box discovery on the LAN. Discovery is started and the test waits for both running boxes
 * to appear in Constants.map_group. The search screen shows the current box and lists the others;
 * tapping a row makes that box the current one in RemoteContorlHelper. Leaving the remote
 * afterwards must send a key to the newly chosen box.
 */
package com.calsavex.funmily.activity.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.application.ActivityMgr;
import com.calsavex.funmily.common.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.box.BoxStandIn;

/** Boxes announcing themselves on the LAN are listed; tapping one makes it the box the remote controls. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSearchActivityTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own world and a second box.
	 */
	private final JobWorld world = JobWorld.start();
	private final BoxStandIn second = BoxStandIn.start();

	@After
	public void tearDown() {
		// Discovery started in the test is stopped before the boxes and the world.
		RemoteContorlHelper.getInstance().stop();
		ActivityMgr.getInstance().finishActivities();
		second.stop();
		world.stop();
	}

	@Test
	public void boxesFoundAreListedAndATapConnects() throws Exception {
		RemoteContorlHelper.getInstance().setCurConnectedDevice(null);
		RemoteContorlHelper.getInstance().start(); // as MainActivity starts discovery
		RemoteControlActivity remote = RemoteControlActivityTest.open();
		// Waits up to 15000 ms until both boxes have announced themselves and are in map_group.
		assertTrue(Looping.until(() -> Constants.map_group.containsKey(world.box.deviceId())
				&& Constants.map_group.containsKey(second.deviceId()), 15000));

		remote.findViewById(R.id.lay_title).performClick();
		Intent search = shadowOf(remote).getNextStartedActivity();
		RemoteSearchActivity s = Robolectric.buildActivity(RemoteSearchActivity.class, search).setup().get();
		// Which box discovery connected first is not fixed, so the target is whichever box is not
		// the current one.
		String current = RemoteContorlHelper.getInstance().getCurConnectedDevice().deviceId;
		assertEquals(Constants.map_group.get(current).deviceName, ((TextView) s.findViewById(R.id.tvCurDevice)).getText());

		// one of the stand-in boxes that is not the current one
		BoxStandIn target = current.equals(world.box.deviceId()) ? second : world.box;
		int pos = -1;
		// Keeps the index of the row whose deviceId matches. If no row matches, pos stays -1 and
		// no view holder is found.
		for (int i = 0; i < s.udpReceiveModels.size(); i++) {
			pos = target.deviceId().equals(s.udpReceiveModels.get(i).deviceId) ? i : pos;
		}
		RecyclerView list = (RecyclerView) s.findViewById(R.id.recycler_box);
		// Waits until every row is bound, so the holder for pos can be found.
		Looping.until(() -> list.getChildCount() == s.udpReceiveModels.size(), 2000);
		RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(pos);
		assertEquals(target.deviceName(), ((TextView) row.itemView.findViewById(R.id.tv_device_name)).getText());
		row.itemView.performClick();
		assertEquals(target.deviceId(), RemoteContorlHelper.getInstance().getCurConnectedDevice().deviceId);

		remote.findViewById(R.id.btn_back).performClick();
		// After the tap, back on the remote must send key 110 to the target within 5000 ms.
		assertTrue(Looping.until(() -> target.keys().contains(110), 5000));
	}
}
