package com.calsavex.funmily.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsavex.funmily.Hand;
import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.dbhelper.UserDbHelper;
import com.calsavex.funmily.activity.login.LoginActivity;
import com.calsavex.funmily.activity.login.RegisterActivity;
import com.calsavex.funmily.activity.remotecontrol.RemoteControlActivity;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.User;
import com.obtazo.library.util.PreferencesUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main shell: the server's update, token and tab-bar skin, the four tabs and the remote; a player without a phone is asked to bind one. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void stop() {
		world.stop();
	}

	private static Dialog dialogWith(int id) throws Exception {
		final Dialog[] found = new Dialog[1];
		Looping.until(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && d.findViewById(id) != null) {
					found[0] = d;
				}
			}
			return found[0] != null;
		}, 5000);
		return found[0];
	}

	@Test
	public void shell() throws Exception {
		User user = world.signIn("13800000007", "123456");
		user.msgToken = null;
		UserDbHelper.saveUser(user);
		world.server.setLatestVersion(34200, "3.4.2", false);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Hand.pause();
		Dialog update = dialogWith(R.id.tv_version);
		assertEquals("3.4.2", ((TextView) update.findViewById(R.id.tv_version)).getText().toString());
		update.findViewById(R.id.btn_ignore).performClick();
		assertTrue(Looping.until(() -> Constants.getUser().msgToken != null, 5000));
		ImageView tab1 = a.findViewById(R.id.tab_icon_1);
		assertTrue(Looping.until(() -> tab1.getDrawable().getCurrent() instanceof BitmapDrawable, 10000)); // the server's skin
		assertEquals("1", PreferencesUtil.readString("version"));
		assertTrue(dialogWith(R.id.btn_right).isShowing()); // not on Wi-Fi

		ViewPager pager = a.findViewById(R.id.viewPager);
		a.findViewById(R.id.tab4).performClick();
		assertEquals(3, pager.getCurrentItem());
		assertTrue(a.findViewById(R.id.tab_icon_4).isSelected());
		assertFalse(a.findViewById(R.id.tab_icon_1).isSelected());
		Hand.pause();
		assertEquals(user.nickName, ((TextView) pager.findViewById(R.id.tv_nick_name)).getText().toString());
		a.findViewById(R.id.tab2).performClick();
		assertEquals(1, pager.getCurrentItem());
		a.findViewById(R.id.tab5).performClick();
		assertEquals(RemoteControlActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thirdPartyPlayerBindsAPhone() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Hand.pause();
		login.getLoginInfoComplete(SHARE_MEDIA.QQ, "qq-openid-1", "qq-token"); // as the SDK answers with an account
		assertTrue(Looping.until(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		final Intent[] bind = new Intent[1];
		assertTrue(Looping.until(() -> (bind[0] = shadowOf(a).getNextStartedActivity()) != null, 5000));
		assertFalse(bind[0].getBooleanExtra("openMainActivity", true));
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, bind[0]).setup().get();
		assertEquals("绑定手机号", ((TextView) r.findViewById(R.id.txtTitle)).getText().toString());
		Hand.pause();
		((EditText) r.findViewById(R.id.tv_username)).setText("13800000008");
		r.findViewById(R.id.tv_sendcode).performClick();
		assertTrue(Looping.until(() -> world.server.smsCode("13800000008") != null, 5000));
		((EditText) r.findViewById(R.id.tv_code)).setText(world.server.smsCode("13800000008"));
		((EditText) r.findViewById(R.id.tv_password)).setText("abcdef");
		((EditText) r.findViewById(R.id.tv_repassword)).setText("abcdef");
		Hand.pause();
		r.findViewById(R.id.tv_submit).performClick();
		assertTrue(Looping.until(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("13800000008", Hand.player(world.server, Constants.getUser().playerId).getString("accountName"));
		world.signIn("13800000008", "abcdef");
	}
}
