/*
 * Tests the remote control screen. Keys tapped on RemoteControlActivity and
 * RemoteControlNumActivity must arrive at world.box as event codes, and power must end the
 * connection after the dialog is confirmed. With no box, a key shows the notice dialog and the
 * title opens the help screen. RemoteContorlHelper and Constants.map_group are static, so setUp
 * resets them before each test and tearDown finishes every activity before stopping the world.
 */
package com.calsavex.funmily.activity.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.application.ActivityMgr;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.abs.AbsActivity;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The TV remote: keys go to the connected box as event codes; with no box the code's notice shows. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlActivityTest {

	private JobWorld world;

	@Before
	public void setUp() {
		// The helper is a singleton that outlives a test. It is stopped and its device cleared so
		// nothing from an earlier test stays connected.
		RemoteContorlHelper.getInstance().stop();
		RemoteContorlHelper.getInstance().setCurConnectedDevice(null);
		Constants.map_group.clear();
		world = JobWorld.start();
	}

	@After
	public void tearDown() {
		ActivityMgr.getInstance().finishActivities();
		world.stop();
	}

	/** As MainActivity's remote tab opens it; ready once its opening animation time is over */
	static RemoteControlActivity open() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteControlActivity.class);
		return ready(Robolectric.buildActivity(RemoteControlActivity.class, intent).setup().get());
	}

	/**
	 * Waits up to 2000 ms for hasFinishAnimation. Until then taps may not start other screens.
	 */
	static <T extends AbsActivity> T ready(T a) throws Exception {
		assertTrue(Looping.until(a::hasFinishAnimation, 2000));
		return a;
	}

	private static String title(RemoteControlActivity a) {
		return ((TextView) a.findViewById(R.id.txtTitle)).getText().toString();
	}

	@Test
	public void keysReachTheConnectedBox() throws Exception {
		RemoteContorlHelper.getInstance().changeConnectedBox(world.connectBox());
		RemoteControlActivity a = open();
		assertEquals(world.box.deviceName(), title(a));

		ControlPanel panel = (ControlPanel) a.findViewById(R.id.controlPanel);
		long t = SystemClock.uptimeMillis();
		// Half the width and one eighth of the height hit the upper arrow. A down and an up 50 ms
		// apart make one tap.
		float x = panel.getWidth() / 2f, y = panel.getHeight() / 8f; // the upper arrow
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		a.findViewById(R.id.btn_volume_up).performClick();
		a.findViewById(R.id.btn_keyboard).performClick();
		Intent pad = shadowOf(a).getNextStartedActivity();
		RemoteControlNumActivity n = ready(Robolectric.buildActivity(RemoteControlNumActivity.class, pad).setup().get());
		n.findViewById(R.id.btn_num_7).performClick();
		n.findViewById(R.id.btn_num_ok).performClick();
		assertTrue(n.isFinishing());
		// Four keys are expected: arrow, volume up, 7 and OK. They are compared as a set, so the
		// order of arrival is not checked.
		assertTrue(Looping.until(() -> world.box.keys().size() == 4, 5000));
		assertEquals(new HashSet<>(Arrays.asList(105, 101, 307, 311)), new HashSet<>(world.box.keys()));
		// One volume-up press leaves the box at 55.
		assertEquals(55, world.box.volume());

		// power asks first; confirmed, the box goes off and the app lets it go
		a.findViewById(R.id.btn_power).performClick();
		// btn_right confirms the power dialog. Afterwards the title must return to 未连接设备 within
		// 5000 ms.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		assertTrue(Looping.until(() -> "未连接设备".equals(title(a)), 5000));
		// Power is the fifth key received, at index 4.
		assertEquals(100, (int) world.box.keys().get(4));
	}

	@Test
	public void keyWithNoBoxFoundShowsTheNotice() throws Exception {
		// setUp cleared the connected device, so no box is connected here.
		RemoteControlActivity a = open();
		assertEquals("未连接设备", title(a));
		a.findViewById(R.id.btn_menu).performClick();
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertEquals("未连接到盒子", ((TextView) notice.findViewById(R.id.tv_dialog_msg)).getText().toString());

		// no box in the list: the title opens the help page
		a.findViewById(R.id.lay_title).performClick();
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(RemoteNoDeviceActivity.class.getName(), help.getComponent().getClassName());
		RemoteNoDeviceActivity h = Robolectric.buildActivity(RemoteNoDeviceActivity.class, help).setup().get();
		assertTrue(((TextView) h.findViewById(R.id.tv_device_net)).getText().toString().contains("MagicBox"));
		// Neither the menu key nor the help screen sent anything to the box.
		assertTrue(world.box.keys().isEmpty());
	}
}
