package com.calsavex.funmily.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.EditText;

import com.calsavex.funmily.Hand;
import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.MainActivity;
import com.calsavex.funmily.model.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** First profile: a photo from the album, cropped and uploaded, a nickname and a gender, kept by the server. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoSettingActivityTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void stop() {
		world.stop();
	}

	@Test
	public void headNicknameGender() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		User user = world.signIn("13800000006", "123456");
		UserInfoSettingActivity a = Robolectric.buildActivity(UserInfoSettingActivity.class).setup().get();
		Hand.pause();
		a.findViewById(R.id.iv_head).performClick();
		Hand.pick("从手机相册选择");
		Hand.photo(a, 0xff3366cc);
		Hand.photo(a, 0xff3366cc); // the cropper
		assertTrue(Looping.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000)); // the upload is done
		((EditText) a.findViewById(R.id.tv_username)).setText("小红");
		a.findViewById(R.id.tv_gender).performClick();
		Hand.pick("男");
		a.findViewById(R.id.tv_submit).performClick();
		assertTrue(Looping.until(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		JSONObject p = Hand.player(world.server, user.playerId);
		assertEquals("小红", p.getString("nickName"));
		assertEquals(1, p.getInt("gender"));
		assertTrue(p.getString("headImgPath"), p.getString("headImgPath").startsWith(world.server.baseUrl() + "files/"));
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
