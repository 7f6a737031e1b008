/*
 * Checks the "我的" tab with a signed-in user and a box handed straight to the app's connection
 * helper. The box entry first shows the box's own name. Tapping it opens InputTextActivity for a
 * result, which `Hand.answer` fills in and sends back. The test then waits until the box reports
 * the new name, and checks that the entry shows it too. Last, the profile header and the settings
 * entry must each open their screens.
 */
package com.calsavex.funmily.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.calsavex.funmily.Hand;
import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.InputTextActivity;
import com.calsavex.funmily.activity.MainActivity;
import com.calsavex.funmily.activity.SettingUserInfoActivity;
import com.calsavex.funmily.activity.my.SettingActivity;
import com.calsavex.funmily.activity.remotecontrol.RemoteContorlHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** "我的": the profile header and entries; the box the app found is renamed through the input screen. */
@RunWith(RobolectricTestRunner.class)
public class MyInfoFragmentTest {

	/**
	 * A new server and box are created for each test instance and stopped after it.
	 */
	private final JobWorld world = JobWorld.start();

	@After
	public void stop() {
		world.stop();
	}

	@Test
	public void renameTheBox() throws Exception {
		world.signIn("13800000009", "123456");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		RemoteContorlHelper.getInstance().changeConnectedBox(world.connectBox()); // as its announcement would
		a.findViewById(R.id.tab4).performClick();
		View box = a.findViewById(R.id.layout_my_box);
		TextView name = box.findViewById(R.id.txt_value);
		// The entry shows the name the box itself reports, not a value kept by the app.
		assertEquals(world.box.deviceName(), name.getText().toString());

		// The tap waits until the screen's opening animation has passed.
		Hand.pause();
		box.performClick();
		Hand.answer(a, InputTextActivity.class, input -> {
			assertEquals("更改盒子名称", ((TextView) input.findViewById(R.id.txtTitle)).getText().toString());
			Hand.type(input, android.R.id.edit, "客厅的盒子");
			input.findViewById(R.id.btn_title_right).performClick();
		});
		// The rename is checked on the box side, so it must reach the box, allowing up to 5 s.
		assertTrue(Looping.until(() -> "客厅的盒子".equals(world.box.deviceName()), 5000));
		// The entry is updated to the new name once the box has it.
		assertEquals("客厅的盒子", name.getText().toString());

		assertEquals(SettingUserInfoActivity.class.getName(), Hand.opens(a, a.findViewById(R.id.top)));
		assertEquals(SettingActivity.class.getName(), Hand.opens(a, a.findViewById(R.id.layout_setting)));
	}
}
