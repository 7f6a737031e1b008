package com.calsavex.funmily.activity.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.CoverActivity;
import com.calsavex.funmily.activity.MainActivity;
import com.calsavex.funmily.activity.controller.SharePopupWindow;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.service.BoxConnectionService;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.widget.OverScrollListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** "同步": the works stored on the box, one page per type, and the menu of each work. */
@RunWith(RobolectricTestRunner.class)
public class SyncRecordActivityTest {

	private JobWorld world;
	private ServiceController<BoxConnectionService> service;
	private ActivityController<SyncRecordActivity> controller;
	private SyncRecordActivity activity;
	private View page;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		world = JobWorld.start();
		world.signIn("13800000012", "123456");
		world.connectBox();
		// the box's push channel, as MainActivity starts it once the box is found
		service = Robolectric.buildService(BoxConnectionService.class, new Intent().putExtra("ip", "127.0.0.1")
				.putExtra("port", world.box.chatPort())).create().startCommand(0, 1);
		// LivingRoomFragment's "同步" entry
		controller = Robolectric.buildActivity(SyncRecordActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SyncRecordActivity.class)).setup();
		activity = controller.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		pager.setCurrentItem(2, false);
		page = ((android.support.v13.app.FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView();
		assertTrue(Looping.until(() -> works().size() == 2, 5000));
		// its opening animation ends before it starts another screen
		Looping.until(() -> false, 600);
	}

	@After
	public void tearDown() throws Exception {
		// the pages' requests in flight land, then the pages leave the box's broadcasts
		Looping.until(() -> false, 500);
		controller.pause().stop().destroy();
		service.destroy();
		world.stop();
	}

	private List<String> works() {
		List<String> names = new ArrayList<>();
		List<?> list = ((OverScrollListView) page.findViewById(R.id.lv)).getAbsAdapter().getList();
		for (Object o : list == null ? names : list) {
			names.add(((VideoCopysModel) o).getSongName());
		}
		return names;
	}

	private VideoCopysModel work(int i) {
		return (VideoCopysModel) ((OverScrollListView) page.findViewById(R.id.lv)).getAbsAdapter().getItem(i);
	}

	/** Opens the menu of row i and taps one of its items. */
	private void menu(int i, int item) throws Exception {
		Looping.until(() -> false, 200);
		for (View v : page.getTouchables()) {
			if (v.getId() == R.id.bt_menu && i-- == 0) {
				v.performClick();
				break;
			}
		}
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
	}

	private void positive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private boolean toast(String text) throws Exception {
		return Looping.until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	@Test
	public void opensFromTheHomeTabWithTheBoxWorksByType() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Looping.until(() -> false, 1000);
		main.get().findViewById(R.id.tv_sync_song).performClick();
		assertEquals(SyncRecordActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		main.pause().stop().destroy();
		assertEquals(world.box.recordings().subList(0, 2), works());
		assertEquals("画中画", ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getPageTitle(3));
	}

	@Test
	public void replayOnTheTvShowsThePlayingBarUntilClosed() throws Exception {
		menu(1, R.id.btn_replay);
		View bar = page.findViewById(R.id.view_playing);
		assertTrue(Looping.until(() -> bar.getVisibility() == View.VISIBLE, 10000));
		assertEquals("甜蜜蜜", ((TextView) page.findViewById(R.id.tv_bottom_status)).getText().toString());
		page.findViewById(R.id.bt_bottom_close).performClick();
		assertEquals("确定关闭当前回放的作品吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		positive();
		assertTrue(Looping.until(() -> bar.getVisibility() != View.VISIBLE, 10000));
	}

	@Test
	public void saveDownloadsTheWorkToThePhone() throws Exception {
		menu(0, R.id.btn_save);
		assertTrue(toast("同步完成"));
		assertEquals(4096, new File(Util.getVideoPathAccordingType(work(0))).length());
	}

	@Test
	public void shareOffersUploadThenShares() throws Exception {
		menu(0, R.id.btn_share);
		assertTrue(Looping.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		assertEquals("该作品未上传，是否上传后再分享？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		positive();
		assertTrue(toast("上传成功：月亮代表我的心"));
		assertEquals(2, work(0).getUploadStatus());
		menu(0, R.id.btn_share);
		assertTrue(ShadowDialog.getLatestDialog() instanceof SharePopupWindow);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void renameRefusesAnEmptyName() throws Exception {
		menu(0, R.id.btn_change_song_name);
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.et_name)).setText(" ");
		rename.findViewById(R.id.btn_right).performClick();
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) rename.findViewById(R.id.et_name)).setText("我的月亮");
		rename.findViewById(R.id.btn_right).performClick();
		assertEquals("我的月亮", works().get(0));
		// kept over a reload of the box's list
		VideoCopysModel before = work(0);
		((com.obtazo.library.widget.ReFreshListView) page.findViewById(R.id.lv)).refresh();
		assertTrue(Looping.until(() -> works().size() == 2 && work(0) != before, 5000));
		assertEquals("我的月亮", works().get(0));
	}

	@Test
	public void coverComesFromAPickedPhoto() throws Exception {
		menu(0, R.id.btn_change_cover);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, pick).setup().get();
		Looping.until(() -> false, 1000);
		cover.findViewById(R.id.bt).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.choose).performClick();
		File photo = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg"));
		Looping.until(() -> false, 600);
		shadowOf(cover).receiveResult(shadowOf(cover).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.fromFile(photo)));
		Intent crop = shadowOf(cover).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		jpeg(new File(((android.net.Uri) crop.getParcelableExtra("output")).getPath()));
		shadowOf(cover).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertTrue(Looping.until(cover::isFinishing, 10000));
		Intent result = shadowOf(cover).getResultIntent();
		assertTrue(result.getStringExtra("filePath").startsWith(world.server.baseUrl() + "files/"));
		shadowOf(activity).receiveResult(pick, shadowOf(cover).getResultCode(), result);
		assertEquals(result.getStringExtra("filePath"), work(0).getCover());
	}

	@Test
	public void deleteRemovesTheWorkFromTheBox() throws Exception {
		menu(0, R.id.btn_delete);
		assertEquals("作品删除后将无法恢复，确定删除？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		VideoCopysModel second = work(1);
		positive();
		// the row goes, then the box's change notice reloads the list
		assertTrue(Looping.until(() -> works().size() == 1 && work(0) != second, 10000));
		assertFalse(world.box.recordings().contains("月亮代表我的心"));
		assertEquals("甜蜜蜜", works().get(0));
	}

	private static File jpeg(File f) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		android.graphics.Bitmap.createBitmap(32, 18, android.graphics.Bitmap.Config.RGB_565)
				.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}
}
