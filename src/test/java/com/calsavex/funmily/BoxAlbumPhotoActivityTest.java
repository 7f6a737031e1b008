package com.calsavex.funmily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.calsavex.funmily.activity.my.SyncRecordActivity;
import com.calsavex.funmily.application.MApplication;
import com.obtazo.library.widget.ReFreshGridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A box photo opened from the "同步" grid: paging, its menu (save to the phone, delete from the box). */
@RunWith(RobolectricTestRunner.class)
public class BoxAlbumPhotoActivityTest {

	private JobWorld world;
	private ActivityController<SyncRecordActivity> controller;

	@After
	public void tearDown() {
		// its works pages leave the box's broadcasts
		controller.pause().stop().destroy();
		world.stop();
	}

	@Test
	public void savesAndDeletesTheShownPhoto() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		world = JobWorld.start();
		world.signIn("13800000015", "123456");
		world.connectBox();
		controller = Robolectric.buildActivity(SyncRecordActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SyncRecordActivity.class)).setup();
		SyncRecordActivity sync = controller.get();
		ViewPager pager = (ViewPager) sync.findViewById(R.id.viewPager);
		GridView grid = ((ReFreshGridView) ((android.support.v13.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0)
				.getView().findViewById(R.id.gv)).getGridView();
		assertTrue(Looping.until(() -> grid.getCount() == 3, 5000));
		Looping.until(() -> false, 600);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent open = shadowOf(sync).getNextStartedActivity();
		BoxAlbumPhotoActivity photo = Robolectric.buildActivity(BoxAlbumPhotoActivity.class, open).setup().get();
		TextView title = (TextView) photo.findViewById(R.id.tv_title);
		assertEquals("2/3", title.getText().toString());

		photo.findViewById(R.id.tv_select).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
		assertTrue(Looping.until(() -> "已保存到手机相册".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("m1.png", MApplication.getInstance().getBOX_ALBUM().list()[0]);

		photo.findViewById(R.id.tv_select).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
		assertTrue(Looping.until(() -> "已删除".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(world.box.mediaFiles().contains("m1.png"));
		// the viewer and the grid drop it
		assertTrue(title.getText().toString().endsWith("/2"));
		assertEquals(2, grid.getCount());
	}
}
