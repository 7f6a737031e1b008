/*
 * Exercises the main screen with a signed-in user, through a world that is stopped after each
 * test. The shell test has the server offer a newer version and the stored user lack a message
 * token. It then checks the update dialog, the token fetch, the server's tab skin, the network
 * dialog, tab switching and the remote button. The second test signs in through a third-party
 * login and follows the main screen to the phone binding form. The third flips the connectivity
 * state to show and hide the no-network bar.
 */
package com.calsavex.funmily.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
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

/** The main shell: the server's update, token and tab-bar skin, the four tabs and the remote; a player without a phone is asked to bind one; the no-network bar. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void stop() {
		world.stop();
	}

	/**
	 * Polls the shown dialogs for one that is showing and holds the given view; if several match,
	 * the last in the list wins. After five seconds with no match it returns null, so callers fail
	 * on use.
	 */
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
		// Saved without a message token, so the main screen must obtain one; the wait below checks
		// that it did.
		user.msgToken = null;
		UserDbHelper.saveUser(user);
		// The server offers version name 3.4.2 with code 34200; the dialog found below shows the
		// name, not the code.
		world.server.setLatestVersion(34200, "3.4.2", false);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Hand.pause();
		Dialog update = dialogWith(R.id.tv_version);
		assertEquals("3.4.2", ((TextView) update.findViewById(R.id.tv_version)).getText().toString());
		update.findViewById(R.id.btn_ignore).performClick();
		assertTrue(Looping.until(() -> Constants.getUser().msgToken != null, 5000));
		ImageView tab1 = a.findViewById(R.id.tab_icon_1);
		assertTrue(Looping.until(() -> tab1.getDrawable().getCurrent() instanceof BitmapDrawable, 10000)); // the server's skin
		// The preference version reads 1 after the skin load above.
		assertEquals("1", PreferencesUtil.readString("version"));
		assertTrue(dialogWith(R.id.btn_right).isShowing()); // not on Wi-Fi

		ViewPager pager = a.findViewById(R.id.viewPager);
		ImageView tab4 = a.findViewById(R.id.tab_icon_4);
		Object normal = tab4.getDrawable().getCurrent();
		a.findViewById(R.id.tab4).performClick();
		// tab4 maps to page index 3 of the pager, counting from 0.
		assertEquals(3, pager.getCurrentItem());
		assertTrue(tab4.isSelected());
		assertNotSame(normal, tab4.getDrawable().getCurrent()); // the skin's selected picture
		Hand.pause();
		// The fourth page shows the stored user's nick name.
		assertEquals(user.nickName, ((TextView) pager.findViewById(R.id.tv_nick_name)).getText().toString());
		// The fifth tab does not change the page; it opens the remote control screen.
		a.findViewById(R.id.tab5).performClick();
		assertEquals(RemoteControlActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thirdPartyPlayerBindsAPhone() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Hand.pause();
		login.getLoginInfoComplete(SHARE_MEDIA.QQ, "qq-openid-1", "qq-token"); // as the SDK answers with an account
		assertTrue(Hand.toast("登录成功"));
		assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		final Intent[] bind = new Intent[1];
		assertTrue(Looping.until(() -> (bind[0] = shadowOf(a).getNextStartedActivity()) != null, 5000));
		// The extra defaults to true here, so the assertion passes only when the main screen put
		// false in the intent.
		assertFalse(bind[0].getBooleanExtra("openMainActivity", true));
		// The register screen built from that intent is in binding mode, as its title shows.
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, bind[0]).setup().get();
		assertEquals("绑定手机号", ((TextView) r.findViewById(R.id.txtTitle)).getText().toString());
		Hand.phoneForm(r, world.server, "13800000008", "abcdef");
		assertTrue(Hand.toast("绑定成功"));
		// The server's player record now holds the bound phone as its account name, and a normal
		// login with it returns code 0.
		assertEquals("13800000008", Hand.player(world.server, Constants.getUser().playerId).getString("accountName"));
		assertEquals(0, Hand.ask(world.server, "login/userHandler/getUser", "fromType", "1", "accountName=13800000008&password=abcdef").getInt("returnCode"));
	}

	@Test
	public void noNetworkBar() throws Exception {
		world.signIn("13800000009", "123456");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		View bar = a.findViewById(R.id.lay_no_network);
		// A null active network plus the connectivity broadcast is how the screen learns it is
		// offline; the saved online info restores it afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Looping.until(() -> bar.getVisibility() == View.VISIBLE, 5000));
		// Cleared so the next started activity read below is the one the bar's click starts.
		shadowOf(a).clearNextStartedActivities();
		bar.performClick();
		assertEquals(NoNetworkActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(cm).setActiveNetworkInfo(online);
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Looping.until(() -> bar.getVisibility() == View.GONE, 5000));
	}
}
