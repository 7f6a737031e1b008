/*
 * Edits the signed-in user's profile screen through the screens it opens, then checks what the
 * server stored. The magic id goes through the text input screen, where a value another user
 * already holds is refused before a new one is confirmed. Sex comes from a pick list, and the
 * birthday and district come from wheel dialogs. Each change is awaited on the screen's row before
 * the next one starts, and the server's player record is checked at the end. Two more tests cover
 * the screen closing when nobody is signed in, and a head photo replaced through the image browser
 * reaching both the server and the box.
 */
package com.calsavex.funmily.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.calsavex.funmily.Hand;
import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.view.wheelview.WheelView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 资料设置: the magic id once (a taken one refused), sex, birthday and district from the wheels; the head replaced in the image browser. */
@RunWith(RobolectricTestRunner.class)
public class SettingUserInfoActivityTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void stop() {
		world.stop();
	}

	/**
	 * Each profile row is an included layout, so the value is read from the row's own txt_content
	 * view rather than from a screen-wide id.
	 */
	private static String row(SettingUserInfoActivity a, int id) {
		return ((TextView) a.findViewById(id).findViewById(R.id.txt_content)).getText().toString();
	}

	@Test
	public void profile() throws Exception {
		User me = world.signIn("13800000010", "123456");
		// A second user is added on the server and its magic id is kept, so the first attempt
		// below uses a value the server already holds.
		String taken = Hand.player(world.server, world.server.addUser("13800000011", "123456")).getString("magicId");
		SettingUserInfoActivity a = Robolectric.buildActivity(SettingUserInfoActivity.class).setup().get();
		Hand.pause();
		a.findViewById(R.id.layout_chongchong).performClick();
		// The input screen's lambda tries the taken id, accepts the refusal dialog, then submits a
		// new id; the change is only confirmed by the dialog outside the lambda.
		Hand.answer(a, InputTextActivity.class, input -> {
			EditText edit = input.findViewById(android.R.id.edit);
			edit.setText(taken);
			input.findViewById(R.id.btn_title_right).performClick();
			Hand.ok("该虫虫号已存在,换一个试试");
			edit.setText("xiaoming88");
			input.findViewById(R.id.btn_title_right).performClick();
		});
		Hand.ok("虫虫号只能改一次,你确定要将其更改成xiaoming88?");
		assertTrue(Looping.until(() -> "xiaoming88".equals(row(a, R.id.layout_chongchong)), 5000));
		assertTrue(Hand.toast("保存成功"));

		a.findViewById(R.id.layout_sex).performClick();
		Hand.pick("女");
		assertTrue(Looping.until(() -> "女".equals(row(a, R.id.layout_sex)), 5000));

		Hand.pause();
		a.findViewById(R.id.layout_birthday).performClick();
		// Year item 1990 - currentYear + 99 selects 1990 when the wheel's first item is 99 years
		// before the current year. Month item 2 and day item 6 are zero-based, giving March 7,
		// read back as 1990-03-07.
		Hand.answer(a, DateChoiceDialogActivity.class, d -> {
			((WheelView) d.findViewById(R.id.year)).setCurrentItem(1990 - Calendar.getInstance().get(Calendar.YEAR) + 99);
			((WheelView) d.findViewById(R.id.month)).setCurrentItem(2);
			((WheelView) d.findViewById(R.id.day)).setCurrentItem(6);
			d.findViewById(R.id.txt_submit).performClick();
		});
		assertTrue(Looping.until(() -> "1990-03-07".equals(row(a, R.id.layout_birthday)), 5000));

		Hand.pause();
		a.findViewById(R.id.layout_district).performClick();
		Hand.answer(a, CityChoiceDialogActivity.class, c -> {
			WheelView province = c.findViewById(R.id.country);
			// The selection is set again on every poll because the wheel's provinces come from the
			// server, and the item only sticks once it exists.
			assertTrue(Looping.until(() -> {
				province.setCurrentItem(2); // the server's third province
				return province.getCurrentItem() == 2;
			}, 5000));
			((WheelView) c.findViewById(R.id.city)).setCurrentItem(1);
			c.findViewById(R.id.txt_submit).performClick();
		});
		assertTrue(Looping.until(() -> "广东 深圳".equals(row(a, R.id.layout_district)), 5000));

		JSONObject p = Hand.player(world.server, me.playerId);
		assertEquals("xiaoming88", p.getString("magicId"));
		// Picking 女 is stored by the server as gender 2.
		assertEquals(2, p.getInt("gender"));
		// GregorianCalendar months are zero-based, so month 2 is March; the expected millis are
		// midnight of March 7, 1990 in the default time zone.
		assertEquals(new GregorianCalendar(1990, 2, 7).getTimeInMillis(), p.getLong("bornDate"));
		assertEquals("深圳", p.getString("city"));
	}

	@Test
	public void withoutAUserTheScreenCloses() {
		// With nobody signed in the screen finishes during setup, before anything is shown.
		assertTrue(Robolectric.buildActivity(SettingUserInfoActivity.class).setup().get().isFinishing());
	}

	@Test
	public void replaceTheHead() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		User me = world.signIn("13800000014", "123456");
		// The box is connected before the screen opens, so the new head path can also be pushed to
		// the box.
		world.connectBox();
		SettingUserInfoActivity a = Robolectric.buildActivity(SettingUserInfoActivity.class).setup().get();
		Hand.pause();
		a.findViewById(R.id.rl_my_headpath).performClick();
		Hand.answer(a, ImageBrowserActivity.class, b -> {
			b.findViewById(R.id.btn_change_image).performClick();
			Hand.pick("从手机相册中选择");
			// The first photo answers the gallery pick, and the second, in the same colour,
			// answers the crop step.
			Hand.photo(b, 0xffcc6633);
			Hand.photo(b, 0xffcc6633); // the cropper
			assertTrue(Looping.until(b::isFinishing, 10000));
		});
		assertEquals("更换完成", ShadowToast.getTextOfLatestToast());
		String head = Hand.player(world.server, me.playerId).getString("headImgPath");
		// The head path names the test server's files area, which shows the cropped picture was
		// uploaded there; the head is passed as the message so a failure prints it.
		assertTrue(head, head.startsWith(world.server.baseUrl() + "files/"));
		assertTrue(Looping.until(() -> head.equals(world.box.headPath()), 5000));
	}
}
