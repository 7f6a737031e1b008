/*
 * Tests NetEase login with a token from GetMessageTokenTask. After sign-in the stored token is
 * cleared, so the token that ends up stored must come from the task. Its listener saves the
 * returned user id and token, then calls mettingCallLogin, and NIMClient must reach LOGINED. Being
 * logged in elsewhere must then show a toast, start LoginActivity and clear the current user.
 */
package com.calsavex.funmily.task.mettingCall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.activity.dbhelper.UserDbHelper;
import com.calsavex.funmily.activity.login.LoginActivity;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.model.call.TokenInfo;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** NetEase login with the token the server issues (as MainActivity fetches it), and the kick-out. */
@RunWith(RobolectricTestRunner.class)
public class GetMessageTokenTaskTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void tearDown() {
		world.stop();
	}

	@Test
	public void logsInWithServerTokenUntilKickedOut() throws Exception {
		final User user = world.signIn("13800000002", "secret");
		String issued = user.msgToken;
		// Cleared and saved, so a stored token afterwards can only come from the task.
		user.msgToken = null;
		UserDbHelper.saveUser(user);
		// Only success is handled. On failure the status never becomes LOGINED, and the wait below
		// fails after 5000 ms.
		new GetMessageTokenTask(RuntimeEnvironment.getApplication(), new GetMessageTokenTask.GetMessageTokenRequest(user.uid, user.nickName),
				new OnTaskCompleteListener<TokenInfo>() {
					public void onTaskComplete(TokenInfo response) {
						user.msgUserId = response.msgUserId;
						user.msgToken = response.msgToken;
						UserDbHelper.saveUser(user);
						MApplication.getInstance().mettingCallLogin();
					}

					public void onTaskFailed(String error, int errorNo) {
					}

					public void onTaskCancel() {
					}

					public void onTaskLoadMoreComplete(TokenInfo response) {
					}
				}).start();
		assertTrue(Looping.until(() -> NIMClient.getStatus() == StatusCode.LOGINED, 5000));
		// The token saved from the task equals the one sign-in originally issued.
		assertEquals(issued, new UserDbHelper().searchOne().msgToken);

		// Being logged in elsewhere shows a toast, starts LoginActivity from the application
		// context and clears Constants.getUser().
		NIMClient.loginElsewhere(user.msgUserId);
		assertEquals("您的账号已在其他设备登录", ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertNull(Constants.getUser());
	}
}
