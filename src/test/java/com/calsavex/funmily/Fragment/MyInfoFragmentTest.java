package com.calsavex.funmily.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowActivity;

/** "我的": the profile header and entries; the box the app found is renamed through the input screen. */
@RunWith(RobolectricTestRunner.class)
public class MyInfoFragmentTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void stop() {
		world.stop();
	}

	private static String started(Activity a, View tap) throws Exception {
		Hand.pause();
		shadowOf(a).clearNextStartedActivities();
		tap.performClick();
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void renameTheBox() throws Exception {
		world.signIn("13800000009", "123456");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		RemoteContorlHelper.getInstance().changeConnectedBox(world.connectBox()); // as its announcement would
		a.findViewById(R.id.tab4).performClick();
		View box = a.findViewById(R.id.layout_my_box);
		TextView name = box.findViewById(R.id.txt_value);
		assertEquals(world.box.deviceName(), name.getText().toString());

		Hand.pause();
		box.performClick();
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		InputTextActivity input = Robolectric.buildActivity(InputTextActivity.class, asked.intent).setup().get();
		assertEquals("更改盒子名称", ((TextView) input.findViewById(R.id.txtTitle)).getText().toString());
		((EditText) input.findViewById(android.R.id.edit)).setText("客厅的盒子");
		input.findViewById(R.id.btn_title_right).performClick();
		Intent result = shadowOf(input).getResultIntent();
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, result);
		assertTrue(Looping.until(() -> "客厅的盒子".equals(world.box.deviceName()), 5000));
		assertEquals("客厅的盒子", name.getText().toString());

		assertEquals(SettingUserInfoActivity.class.getName(), started(a, a.findViewById(R.id.top)));
		assertEquals(SettingActivity.class.getName(), started(a, a.findViewById(R.id.layout_setting)));
	}
}
