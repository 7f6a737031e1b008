package com.calsavex.funmily.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.calsavex.funmily.Hand;
import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.AbsWebActivity;
import com.calsavex.funmily.activity.MainActivity;
import com.calsavex.funmily.activity.dbhelper.UserDbHelper;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.task.userHandler.GetMobileSignCodeTask.RegisterType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The phone form: an SMS code from the server, a wrong code refused, then register or reset the password. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void stop() {
		world.stop();
	}

	private RegisterActivity open(RegisterType type, String mobile) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("type", type);
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, i).setup().get();
		Hand.pause();
		((EditText) a.findViewById(R.id.tv_username)).setText(mobile);
		a.findViewById(R.id.tv_sendcode).performClick();
		assertTrue(Looping.until(() -> "短信已发送".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("59s", ((TextView) a.findViewById(R.id.tv_sendcode)).getText().toString());
		((EditText) a.findViewById(R.id.tv_password)).setText("abcdef");
		((EditText) a.findViewById(R.id.tv_repassword)).setText("abcdef");
		return a;
	}

	private void submit(RegisterActivity a, String code, String toast) throws Exception {
		((EditText) a.findViewById(R.id.tv_code)).setText(code);
		Hand.pause();
		a.findViewById(R.id.tv_submit).performClick();
		assertTrue(Looping.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	@Test
	public void registerWithTheSmsCode() throws Exception {
		RegisterActivity a = open(RegisterType.register, "13800000004");
		// the user agreement, a page of the server
		Spanned agreement = (Spanned) ((TextView) a.findViewById(R.id.tv_register_agreement)).getText();
		agreement.getSpans(0, agreement.length(), ClickableSpan.class)[0].onClick(a.findViewById(R.id.tv_register_agreement));
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(AbsWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(Constants.REGISTER_AGREEMENT, web.getStringExtra("url"));
		String code = world.server.smsCode("13800000004");
		submit(a, code.startsWith("9") ? "1" + code.substring(1) : "9" + code.substring(1), "验证码错误:805");
		submit(a, code, "注册成功");
		assertEquals("13800000004", new UserDbHelper().searchOne().accountName);
		assertEquals(UserInfoSettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void resetPassword() throws Exception {
		world.server.addUser("13800000005", "123456");
		RegisterActivity a = open(RegisterType.resetPassword, "13800000005");
		submit(a, world.server.smsCode("13800000005"), "重置密码成功");
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		world.signIn("13800000005", "abcdef");
	}
}
