package com.calsavex.funmily.Fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.my.LocalRecordActivity;
import com.calsavex.funmily.adapter.SongsOperatingAdapter;
import com.calsavex.funmily.model.CompositionModel;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.util.LocalVideos;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The box's two KTV recordings synced to the phone, on LocalRecordActivity's works page: upload,
 * rename, share, export, delete; and a PIP recording uploaded with its cover, as the sync screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDownloadRecordFragmentsTest {

	private final JobWorld world = JobWorld.start();
	private LocalRecordActivity activity;
	private ListView list;

	@Before
	public void twoWorks() throws Exception {
		world.signIn("13800000001", "abc123");
		world.connectBox();
		LocalVideos.setUpCamera();
		ActivityController<LocalRecordActivity> c = Robolectric.buildActivity(LocalRecordActivity.class).setup();
		activity = c.get();
		LocalVideos.syncWorks(activity, 0);
		c.pause().resume();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		pager.setCurrentItem(1);
		list = (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.lv);
		assertTrue(Looping.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && list.getChildCount() > 0, 5000));
	}

	@After
	public void stop() {
		world.stop();
	}

	private View row(int i) throws Exception {
		list.setSelection(i);
		Looping.until(() -> false, 100);
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	private VideoCopysModel work(int i) {
		return (VideoCopysModel) list.getAdapter().getItem(i);
	}

	private void click(int id) throws Exception {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		Looping.until(() -> false, 100);
	}

	@Test
	public void uploadRenameAndShare() throws Exception {
		assertEquals("甜蜜蜜月亮代表我的心".length(), (work(0).getSongName() + work(1).getSongName()).length());
		row(0).findViewById(R.id.tv_upload).performClick();
		assertTrue(Looping.until(() -> work(0).getUploadStatus() == 2, 10000));
		List<CompositionModel> works = LocalVideos.works(activity);
		assertEquals(1, works.size());
		assertEquals(new File(Util.getVideoPathAccordingType(work(0))).length(), LocalVideos.get(works.get(0).path).length);

		row(0).findViewById(R.id.bt_menu).performClick();
		click(R.id.btn_change_song_name);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_name)).setText("妈妈唱的");
		click(R.id.btn_right);
		assertEquals("妈妈唱的", ((TextView) row(0).findViewById(R.id.tv_name)).getText().toString());
		assertTrue(Looping.until(() -> "妈妈唱的".equals(LocalVideos.works(activity).get(0).songName), 5000));

		row(0).findViewById(R.id.tv_share).performClick();
		click(R.id.share_sina);
		assertTrue(Looping.until(() -> "分享失败".equals(ShadowToast.getTextOfLatestToast()), 5000)); // no Weibo app
	}

	@Test
	public void exportAndDelete() throws Exception {
		String video = Util.getVideoPathAccordingType(work(1));
		row(1).findViewById(R.id.bt_menu).performClick();
		click(R.id.ll_export);
		String copy = ShadowToast.getTextOfLatestToast().replace("导出成功:", "");
		assertEquals(new File(video).length(), new File(copy).length());

		row(1).findViewById(R.id.bt_menu).performClick();
		click(R.id.btn_delete);
		String uid = work(1).getUid();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Looping.until(() -> list.getAdapter().getCount() == 1, 2000));
		assertFalse(new File(video).exists());
		assertFalse(LocalVideos.saved(uid));
	}

	@Test
	public void pipRecordingAndCoverUploadAsAWork() throws Exception {
		VideoCopysModel pip = LocalVideos.syncWorks(activity, 1).get(0);
		String cover = FileUtil.urlToFilename(pip.cover);
		assertTrue(Looping.until(() -> new File(cover).exists(), 5000));
		SongsOperatingAdapter adapter = new SongsOperatingAdapter(activity, 1);
		adapter.setList(new ArrayList<>(Arrays.asList(pip)));
		adapter.upLoad(pip); // through WSSongUploadController2
		assertTrue(Looping.until(() -> ("上传成功：" + pip.getSongName()).equals(ShadowToast.getTextOfLatestToast()), 10000));
		CompositionModel work = LocalVideos.works(activity).get(0);
		assertEquals(pip.getSongName(), work.songName);
		assertArrayEquals(Files.readAllBytes(new File(Util.getVideoPathAccordingType(pip)).toPath()), LocalVideos.get(work.path));
		assertArrayEquals(Files.readAllBytes(new File(cover).toPath()), LocalVideos.get(work.frontCover));
	}
}
