package com.calsavex.funmily.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.album.AlbumList2Activity;
import com.calsavex.funmily.activity.my.SyncRecordActivity;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.model.box_album.BoxAlbumPhotoModel;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The photos on the box (first page of "同步"): a grid, selection, download to the phone, upload to a cloud album. */
@RunWith(RobolectricTestRunner.class)
public class BoxAlbumPhotosFragmentTest {

	private JobWorld world;
	private ActivityController<SyncRecordActivity> controller;
	private SyncRecordActivity activity;
	private View page;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		world = JobWorld.start();
		world.signIn("13800000013", "123456");
		world.connectBox();
		controller = Robolectric.buildActivity(SyncRecordActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SyncRecordActivity.class)).setup();
		activity = controller.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		page = ((android.support.v13.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
		grid = ((com.obtazo.library.widget.ReFreshGridView) page.findViewById(R.id.gv)).getGridView();
		assertTrue(Looping.until(() -> grid.getCount() == 3, 5000));
		// the grid's pictures reach the phone's image cache
		assertTrue(Looping.until(() -> {
			for (int i = 0; i < 3; i++) {
				String url = Util.appendBoxAddress(((BoxAlbumPhotoModel) grid.getItemAtPosition(i)).getShortFilePath());
				if (!new File(FileUtil.urlToFilename(url)).isFile()) {
					return false;
				}
			}
			return true;
		}, 10000));
		// its opening animation ends before it starts another screen
		Looping.until(() -> false, 600);
	}

	@After
	public void tearDown() {
		// its works pages leave the box's broadcasts
		controller.pause().stop().destroy();
		world.stop();
	}

	private void selectTwo() {
		page.findViewById(R.id.tv_select).performClick();
		assertEquals("选择照片", ((android.widget.TextView) activity.findViewById(R.id.tv_control_title)).getText().toString());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		grid.performItemClick(grid.getChildAt(2), 2, 2);
	}

	@Test
	public void selectedPhotosDownloadToThePhone() throws Exception {
		assertTrue(!page.findViewById(R.id.ib_download).isEnabled());
		selectTwo();
		assertTrue(page.findViewById(R.id.ib_download).isEnabled());
		page.findViewById(R.id.ib_download).performClick();
		assertEquals("是否下载照片至手机相册？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Looping.until(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()), 3000));
		String[] saved = MApplication.getInstance().getBOX_ALBUM().list();
		assertEquals(2, saved.length);
	}

	@Test
	public void selectedPhotosGoToACloudAlbum() throws Exception {
		selectTwo();
		page.findViewById(R.id.tv_upload).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlbumList2Activity.class.getName(), next.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		ArrayList<String> photos = (ArrayList<String>) next.getSerializableExtra("list");
		assertEquals(2, photos.size());
		assertTrue(new File(photos.get(0)).isFile());
	}
}
