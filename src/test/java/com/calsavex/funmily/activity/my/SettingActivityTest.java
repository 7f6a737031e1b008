/*
 * Exercises the settings screen: changing the bound phone through the bind screen and a new SMS
 * form, reading the version on the about screen, and logging out. Each step is checked on the
 * screen, on the server and in the stored user.
 */
package com.calsavex.funmily.activity.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.calsavex.funmily.Hand;
import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.dbhelper.UserDbHelper;
import com.calsavex.funmily.activity.login.LoginActivity;
import com.calsavex.funmily.activity.login.RegisterActivity;
import com.calsavex.funmily.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 设置: the bound phone changed with a new SMS code, the version, and logging out on the server too. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void stop() {
		world.stop();
	}

	@Test
	public void phoneAboutLogout() throws Exception {
		User me = world.signIn("13800000012", "123456");
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		TextView bound = a.findViewById(R.id.tv_bind);
		// The bound number is masked to its first three and last four digits, so 13800000012 shows
		// as 138****0012.
		assertEquals("138****0012", bound.getText().toString());
		Hand.pause();
		a.findViewById(R.id.view_bind).performClick();
		// The bind screen opens another form inside it, and the answers are nested the same way,
		// so the outer one returns only after the new number is confirmed.
		Hand.answer(a, BindMobieActivity.class, b -> {
			assertEquals("13800000012", ((TextView) b.findViewById(R.id.tv_mobile)).getText().toString());
			b.findViewById(R.id.tv_change_mobile).performClick();
			Hand.answer(b, RegisterActivity.class, r -> Hand.phoneForm(r, world.server, "13800000013", "123456"));
		});
		assertEquals("138****0013", bound.getText().toString());
		assertEquals("13800000013", Hand.player(world.server, me.playerId).getString("accountName"));
		assertEquals("13800000013", new UserDbHelper().searchOne().accountName);

		Hand.pause();
		// Earlier starts are cleared, so the next started activity is the one this click opened.
		shadowOf(a).clearNextStartedActivities();
		a.findViewById(R.id.view_about).performClick();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("V3.4.1", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

		Hand.pause();
		shadowOf(a).clearNextStartedActivities();
		a.findViewById(R.id.view_out_login).performClick();
		Hand.ok("是否退出登录");
		Hand.pause();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// After logout the server's answer to the old token must change to 801, checked for up to
		// five seconds.
		assertTrue(Looping.until(() -> Hand.ask(world.server, "login/userHandler/getPlayer", "token", me.token, "").getInt("returnCode") == 801, 5000));
	}
}
