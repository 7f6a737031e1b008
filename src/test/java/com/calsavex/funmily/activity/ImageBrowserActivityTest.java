package com.calsavex.funmily.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.calsavex.funmily.Hand;
import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The head shown large and replaced: a picture from the album, cropped, uploaded, kept by the server and pushed to the box. */
@RunWith(RobolectricTestRunner.class)
public class ImageBrowserActivityTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void stop() {
		world.stop();
	}

	@Test
	public void replaceTheHead() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		User me = world.signIn("13800000014", "123456");
		world.connectBox();
		SettingUserInfoActivity a = Robolectric.buildActivity(SettingUserInfoActivity.class).setup().get();
		Hand.pause();
		a.findViewById(R.id.rl_my_headpath).performClick();
		Hand.answer(a, ImageBrowserActivity.class, b -> {
			b.findViewById(R.id.btn_change_image).performClick();
			Hand.pick("从手机相册中选择");
			Hand.photo(b, 0xffcc6633);
			Hand.photo(b, 0xffcc6633); // the cropper
			assertTrue(Looping.until(b::isFinishing, 10000));
		});
		assertEquals("更换完成", ShadowToast.getTextOfLatestToast());
		String head = Hand.player(world.server, me.playerId).getString("headImgPath");
		assertTrue(head, head.startsWith(world.server.baseUrl() + "files/"));
		assertTrue(Looping.until(() -> head.equals(world.box.headPath()), 5000));
	}
}
