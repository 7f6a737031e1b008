package com.calsavex.funmily.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.calsavex.funmily.Hand;
import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.MainActivity;
import com.calsavex.funmily.activity.dbhelper.UserDbHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Login: a wrong password is refused with the server's word; the right one stores the user and opens Main. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void stop() {
		world.stop();
	}

	private static boolean toast(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void phoneAndPassword() throws Exception {
		world.server.addUser("13800000002", "123456");
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.tv_username)).setText("13800000002");
		((EditText) a.findViewById(R.id.tv_password)).setText("654321");
		a.findViewById(R.id.tv_login).performClick();
		assertTrue(Looping.until(() -> toast("密码错误:803"), 5000));
		((EditText) a.findViewById(R.id.tv_password)).setText("123456");
		Hand.pause();
		a.findViewById(R.id.tv_login).performClick();
		assertTrue(Looping.until(() -> toast("登录成功"), 5000));
		assertEquals("13800000002", new UserDbHelper().searchOne().accountName);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void thirdPartyAnswersAsTheUmengStandIn() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.findViewById(R.id.login_qq).performClick();
		assertTrue(Looping.until(() -> toast("没有安装应用"), 3000));
	}
}
