/*
 * Runs the account screens against the test world's server: phone and password login, including a
 * refused password and a third-party button, registration with an SMS code that ends in the first
 * profile, and password reset. form() opens the register screen in a given mode and fills it up to
 * the code, and submit() enters a code and waits for the toast. Each test then checks the server
 * and the stored user as well as the next screen started.
 */
package com.calsavex.funmily.activity.login;

import static com.calsavex.funmily.Hand.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.calsavex.funmily.Hand;
import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.AbsWebActivity;
import com.calsavex.funmily.activity.MainActivity;
import com.calsavex.funmily.activity.dbhelper.UserDbHelper;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.task.userHandler.GetMobileSignCodeTask.RegisterType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The account: log in (a wrong password refused), third-party sign-in, register and reset with SMS codes, the first profile. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Set in a field initializer, and JUnit makes a new instance for every test, so each test gets
	 * its own world, which stop() ends.
	 */
	private final JobWorld world = JobWorld.start();

	@After
	public void stop() {
		world.stop();
	}

	/**
	 * The class name of the screen the activity started last, as Robolectric recorded it.
	 */
	private static String next(android.app.Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void phoneAndPassword() throws Exception {
		world.server.addUser("13800000002", "123456");
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.tv_username, "13800000002");
		type(a, R.id.tv_password, "654321");
		a.findViewById(R.id.tv_login).performClick();
		// The server refuses the wrong password, and the toast carries its code 803.
		assertTrue(Hand.toast("密码错误:803"));
		type(a, R.id.tv_password, "123456");
		Hand.pause();
		a.findViewById(R.id.tv_login).performClick();
		assertTrue(Hand.toast("登录成功"));
		// A successful login stores the account locally, and it is read back from the user table.
		assertEquals("13800000002", new UserDbHelper().searchOne().accountName);
		assertEquals(MainActivity.class.getName(), next(a));

		a.findViewById(R.id.login_qq).performClick();
		assertTrue(Hand.toast("没有安装应用")); // what the Umeng stand-in answers
	}

	/**
	 * The type extra decides whether the form registers or resets a password; the mobile is typed
	 * before the send button is pressed, and password and repeat are filled the same so only the
	 * code can fail.
	 */
	private RegisterActivity form(RegisterType type, String mobile) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("type", type);
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, i).setup().get();
		Hand.pause();
		type(a, R.id.tv_username, mobile);
		a.findViewById(R.id.tv_sendcode).performClick();
		assertTrue(Hand.toast("短信已发送"));
		// Right after sending, the button turns into a countdown that starts at 59s.
		assertEquals("59s", ((TextView) a.findViewById(R.id.tv_sendcode)).getText().toString());
		type(a, R.id.tv_password, "abcdef");
		type(a, R.id.tv_repassword, "abcdef");
		return a;
	}

	private void submit(RegisterActivity a, String code, String toast) throws Exception {
		type(a, R.id.tv_code, code);
		Hand.pause();
		a.findViewById(R.id.tv_submit).performClick();
		assertTrue(Hand.toast(toast));
	}

	@Test
	public void registerThenFirstProfile() throws Exception {
		RegisterActivity r = form(RegisterType.register, "13800000004");
		Spanned agreement = (Spanned) ((TextView) r.findViewById(R.id.tv_register_agreement)).getText();
		// The agreement link is a ClickableSpan inside the text, so the first span is clicked
		// directly.
		agreement.getSpans(0, agreement.length(), ClickableSpan.class)[0].onClick(r.findViewById(R.id.tv_register_agreement));
		Intent web = shadowOf(r).getNextStartedActivity();
		assertEquals(AbsWebActivity.class.getName(), web.getComponent().getClassName());
		AbsWebActivity page = Robolectric.buildActivity(AbsWebActivity.class, web).setup().get();
		// The web page must load the agreement URL from Constants.
		assertEquals(Constants.REGISTER_AGREEMENT, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		String code = world.server.smsCode("13800000004");
		// Changing only the first digit gives a code that is surely wrong but keeps its length;
		// for example 123456 becomes 923456 and 987654 becomes 187654.
		submit(r, (code.charAt(0) == '9' ? "1" : "9") + code.substring(1), "验证码错误:805");
		submit(r, code, "注册成功");
		// After registering, the app goes on to the first profile screen.
		assertEquals(UserInfoSettingActivity.class.getName(), next(r));

		// the first profile: a photo from the album, cropped and uploaded, a nickname and a gender
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The user is taken now because the checks below need its playerId on the server.
		User user = Constants.getUser();
		UserInfoSettingActivity a = Robolectric.buildActivity(UserInfoSettingActivity.class).setup().get();
		Hand.pause();
		a.findViewById(R.id.iv_head).performClick();
		Hand.pick("从手机相册选择");
		Hand.photo(a, 0xff3366cc);
		// The second photo answers the crop screen that follows the pick.
		Hand.photo(a, 0xff3366cc); // the cropper
		// The upload shows a dialog, and its closing marks the head photo as uploaded.
		assertTrue(Looping.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000)); // uploaded
		type(a, R.id.tv_username, "小红");
		a.findViewById(R.id.tv_gender).performClick();
		Hand.pick("男");
		Hand.pause();
		a.findViewById(R.id.tv_submit).performClick();
		assertTrue(Hand.toast("保存成功"));
		JSONObject p = Hand.player(world.server, user.playerId);
		assertEquals("小红", p.getString("nickName"));
		// Choosing 男 is stored on the server as gender 1.
		assertEquals(1, p.getInt("gender"));
		// The head photo's path points at the server's files area, which shows it was uploaded
		// rather than kept local.
		assertTrue(p.getString("headImgPath").startsWith(world.server.baseUrl() + "files/"));
		assertEquals(MainActivity.class.getName(), next(a));
		User stored = new UserDbHelper().searchOne(); // the stored user is the edited one
		assertEquals("小红", stored.nickName);
		assertEquals(1, stored.gender);
	}

	@Test
	public void resetPassword() throws Exception {
		world.server.addUser("13800000005", "123456");
		RegisterActivity a = form(RegisterType.resetPassword, "13800000005");
		submit(a, world.server.smsCode("13800000005"), "重置密码成功");
		assertEquals(MainActivity.class.getName(), next(a));
		// form() set the new password to abcdef, so a login with it must answer returnCode 0.
		assertEquals(0, Hand.ask(world.server, "login/userHandler/getUser", "fromType", "1", "accountName=13800000005&password=abcdef").getInt("returnCode"));
	}
}
