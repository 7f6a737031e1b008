/*
 * Starts the app as the launcher does and checks where the loading screen sends it: to login when
 * no user is stored, and to the main screen when one is.
 */
package com.calsavex.funmily.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.calsavex.funmily.Looping;
import com.calsavex.funmily.activity.dbhelper.UserDbHelper;
import com.calsavex.funmily.activity.login.LoginActivity;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: MApplication, then the launcher routes by the stored user. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

	/**
	 * Checks the application class and that the launcher intent names LoadingActivity, builds that
	 * screen, and returns the first screen it starts within five seconds, or null if none.
	 */
	private Intent launchAndRoute() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof MApplication);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoadingActivity.class.getName(), launch.getComponent().getClassName());
		Robolectric.buildActivity(LoadingActivity.class, launch).setup();
		final Intent[] next = new Intent[1];
		// The array holds the polled intent because the lambda cannot assign a local.
		Looping.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 5000);
		return next[0];
	}

	@Test
	public void withoutUserGoesToLogin() throws Exception {
		assertEquals(LoginActivity.class.getName(), launchAndRoute().getComponent().getClassName());
	}

	@Test
	public void withStoredUserGoesToMain() throws Exception {
		UserDbHelper.saveUser(new User(new JSONObject().put("playerId", "p1").put("nickName", "小明").put("token", "t")));
		// Reading the user back confirms the save landed before the launch reads it.
		assertEquals("小明", new UserDbHelper().searchOne().nickName);
		assertEquals(MainActivity.class.getName(), launchAndRoute().getComponent().getClassName());
	}
}
