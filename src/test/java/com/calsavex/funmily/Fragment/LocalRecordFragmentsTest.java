/*
 * Drives LocalRecordActivity's list of recorded sights under Robolectric, and the VideoFragment
 * that lists the same sights. Before each test a user is signed in, two sights are recorded with
 * the running activity, and the test waits until the list adapter reports both. The helpers `row`,
 * `sight` and `click` scroll to a row, read its model, or tap a view in the latest dialog, and
 * each waits briefly so that posted work runs. The tests upload, share, play, rename, change the
 * cover, export and delete. Each one checks the result both in the list and in what
 * `LocalVideos.works` reports from the server.
 */
package com.calsavex.funmily.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.SightActivity;
import com.calsavex.funmily.activity.dbhelper.VideoCopyDbHelper;
import com.calsavex.funmily.activity.my.LocalRecordActivity;
import com.calsavex.funmily.activity.util.SightCoverActivity;
import com.calsavex.funmily.activity.util.SimplePlayerActivity;
import com.calsavex.funmily.model.CompositionModel;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.util.LocalVideos;
import com.chinanetcenter.wcs.android.api.FileUploader;

import java.io.File;
import java.io.FileOutputStream;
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

import standin.server.ServerStandIn;

/** Two recorded sights on LocalRecordActivity's first page (declared, started by intent), and in VideoFragment. */
@RunWith(RobolectricTestRunner.class)
public class LocalRecordFragmentsTest {

	/**
	 * JUnit builds a new instance for every test, so this initializer gives each test its own
	 * server and box, and `stop` tears them down.
	 */
	private final JobWorld world = JobWorld.start();
	private LocalRecordActivity activity;
	private ListView list;

	@Before
	public void twoSights() throws Exception {
		// Sign-in happens before the activity is built, so the screen is created with a saved user
		// already present.
		world.signIn("13800000001", "abc123");
		LocalVideos.setUpCamera();
		ActivityController<LocalRecordActivity> c = Robolectric.buildActivity(LocalRecordActivity.class).setup();
		activity = c.get();
		LocalVideos.recordSight(activity, 3);
		LocalVideos.recordSight(activity, 5);
		// The sights are recorded after setup, so this pause and resume is what makes the running
		// screen pick them up before the wait below.
		c.pause().resume();
		list = (ListView) activity.findViewById(R.id.lv);
		// The wait needs both an item count of 2 and at least one laid-out child, because `row`
		// reads children rather than adapter items. Setup fails after 5 seconds otherwise.
		assertTrue(Looping.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && list.getChildCount() > 0, 5000));
		LocalVideos.animation();
	}

	@After
	public void stop() {
		world.stop();
	}

	/**
	 * Scrolls row i into view, waits the full 100 ms (the condition never holds) so layout runs,
	 * then turns the adapter position into a child index. For example, if positions 1 and 2 are
	 * visible, row(1) is child 0.
	 */
	private View row(int i) throws Exception {
		list.setSelection(i);
		Looping.until(() -> false, 100);
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	/**
	 * Position i in the adapter is the same position that `row(i)` shows, so the model and the
	 * view always refer to one sight.
	 */
	private VideoCopysModel sight(int i) {
		return (VideoCopysModel) list.getAdapter().getItem(i);
	}

	/**
	 * Only the most recently shown dialog is searched, so the tap before this must have opened the
	 * dialog that holds the id.
	 */
	private void click(int id) throws Exception {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		Looping.until(() -> false, 100);
	}

	/**
	 * Rename, cover and export all need an uploaded sight, so they start here: tap upload on row
	 * 0, then allow up to 10 s for its model to be marked uploaded.
	 */
	private void uploadFirst() throws Exception {
		row(0).findViewById(R.id.tv_upload).performClick();
		assertTrue(Looping.until(() -> sight(0).isUpload(), 10000));
	}

	@Test
	public void tabsShootAndBack() throws Exception {
		TabLayout tabs = (TabLayout) activity.findViewById(android.R.id.tabs);
		assertEquals("小视频", tabs.getTabAt(0).getText().toString());
		assertEquals("作品", tabs.getTabAt(1).getText().toString());
		activity.findViewById(R.id.bt_sight).performClick();
		// The shoot button's effect is checked only through the intent it queued, because
		// Robolectric does not launch the next activity.
		assertEquals(SightActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.btn_title_left).performClick();
		// The title's left button finishes the screen instead of starting one.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void uploadShareAndPlay() throws Exception {
		row(0).findViewById(R.id.tv_upload).performClick();
		row(1).findViewById(R.id.tv_upload).performClick();
		// Both uploads are started before any wait, so they may overlap. The check passes once the
		// server lists two works.
		assertTrue(Looping.until(() -> LocalVideos.works(activity).size() == 2, 15000));
		List<CompositionModel> works = LocalVideos.works(activity);
		// The sums of file sizes are compared, so the check holds whatever order the works come
		// back in.
		assertEquals(new File(sight(0).getVideoPath()).length() + new File(sight(1).getVideoPath()).length(),
				LocalVideos.get(works.get(0).path).length + LocalVideos.get(works.get(1).path).length);

		PackageInfo weixin = new PackageInfo();
		weixin.packageName = "com.tencent.mm";
		// Installing a package under the share target's name makes the app's lookup find that
		// client present, so the share goes ahead instead of stopping.
		shadowOf(activity.getPackageManager()).installPackage(weixin);
		row(0).findViewById(R.id.tv_share).performClick();
		click(R.id.share_weixin);
		assertEquals("分享完成", ShadowToast.getTextOfLatestToast());

		// The row view is held once because both taps must land on the same row.
		View r = row(1);
		r.findViewById(R.id.iv_start).performClick();
		r.findViewById(R.id.iv_video_scale_big).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(SimplePlayerActivity.class.getName(), play.getComponent().getClassName());
		// Building the player from the captured intent runs it. The wait below passes once the
		// server counts one play on a work.
		Robolectric.buildActivity(SimplePlayerActivity.class, play).setup();
		assertTrue(Looping.until(() -> LocalVideos.works(activity).stream().anyMatch(w -> w.playedTimes == 1), 5000));
	}

	@Test
	public void uploadRefusedByTheServer() throws Exception {
		ServerStandIn other = ServerStandIn.start(); // an upload server that did not issue the token
		// Uploads now go to a server that did not issue the upload token, so the server refuses
		// them.
		FileUploader.setUploadUrl(other.baseUrl() + "upload");
		row(0).findViewById(R.id.tv_upload).performClick();
		// The failure toast is the fixed prefix followed by the sight's song name.
		assertTrue(Looping.until(() -> ("上传失败：" + sight(0).getSongName()).equals(ShadowToast.getTextOfLatestToast()), 10000));
		other.stop();
		// A refused upload leaves the sight unmarked and creates no work on the server.
		assertFalse(sight(0).isUpload());
		assertTrue(LocalVideos.works(activity).isEmpty());
	}

	@Test
	public void renameEmptyThenAName() throws Exception {
		uploadFirst();
		row(0).findViewById(R.id.bt_menu).performClick();
		click(R.id.btn_change_song_name);
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.et_name)).setText(" ");
		click(R.id.btn_right);
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) rename.findViewById(R.id.et_name)).setText("生日快乐");
		click(R.id.btn_right);
		// The new name must show in the list row at once and also reach the server's copy of the
		// work.
		assertEquals("生日快乐", ((TextView) row(0).findViewById(R.id.tv_name)).getText().toString());
		assertTrue(Looping.until(() -> "生日快乐".equals(LocalVideos.works(activity).get(0).songName), 5000));
	}

	@Test
	public void coverFromTheAlbum() throws Exception {
		uploadFirst();
		row(0).findViewById(R.id.bt_menu).performClick();
		click(R.id.btn_change_cover);
		// The cover screen is started for a result, and its intent is kept so the result can be
		// handed back at the end.
		Intent coverIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		SightCoverActivity cover = Robolectric.buildActivity(SightCoverActivity.class, coverIntent).setup().get();
		LocalVideos.animation();
		cover.findViewById(R.id.bt).performClick();
		click(R.id.choose);
		Intent album = shadowOf(cover).getNextStartedActivityForResult().intent;
		Uri picked = Uri.fromFile(new File(cover.getCacheDir(), "picked.jpg"));
		// The picked photo is written before the result is delivered, so the cover screen reads a
		// real file. Red here and green for the crop keep the two images distinct.
		photo(picked, 0xFFE53935);
		LocalVideos.animation(); // the picker's
		// Delivering the album result makes the cover screen start a crop request. Its "output"
		// extra names the file the test writes the cropped image to.
		shadowOf(cover).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(cover).getNextStartedActivityForResult().intent;
		photo((Uri) crop.getParcelableExtra("output"), 0xFF43A047);
		shadowOf(cover).receiveResult(crop, Activity.RESULT_OK, null);
		assertTrue(Looping.until(cover::isFinishing, 10000));
		// Robolectric does not route results between activities, so the cover screen's result code
		// and intent are passed to the list screen by hand.
		shadowOf(activity).receiveResult(coverIntent, shadowOf(cover).getResultCode(), shadowOf(cover).getResultIntent());
		assertTrue(new File(sight(0).getCover()).exists());
		String served = LocalVideos.works(activity).get(0).frontCover;
		// The work's front cover on the server must be the sight's server cover, and the server
		// must serve non-empty bytes for it.
		assertEquals(sight(0).getServerCover(), served);
		assertTrue(LocalVideos.get(served).length > 0);
	}

	/**
	 * Writes a single-colour 600x800 JPEG at quality 90 to the Uri's path. The Uri must therefore
	 * be a file Uri.
	 */
	private static void photo(Uri uri, int colour) throws Exception {
		Bitmap b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(uri.getPath())) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@Test
	public void exportAndDelete() throws Exception {
		uploadFirst();
		String video = sight(0).getVideoPath();
		row(0).findViewById(R.id.bt_menu).performClick();
		click(R.id.ll_export);
		// The export toast carries the copy's path after a fixed prefix, and the path is read from
		// there.
		String copy = ShadowToast.getTextOfLatestToast().replace("导出成功:", "");
		// The exported copy must have exactly the same length as the recorded video.
		assertEquals(new File(video).length(), new File(copy).length());

		row(0).findViewById(R.id.bt_menu).performClick();
		click(R.id.btn_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Looping.until(() -> list.getAdapter().getCount() == 1, 5000));
		// Deleting removes the local video file as well as the row and the server's work.
		assertFalse(new File(video).exists());
		assertTrue(LocalVideos.works(activity).isEmpty());
	}

	@Test
	public void videoFragmentPlaysInlineAndFullScreen() throws Exception {
		VideoFragment fragment = new VideoFragment();
		// `commitNow` adds the fragment synchronously, so its list exists as soon as this line
		// returns.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		ListView videos = (ListView) activity.findViewById(R.id.list);
		// The list carries header views, so the sight adapter sits inside a HeaderViewListAdapter
		// and must be unwrapped.
		ListAdapter sights = ((HeaderViewListAdapter) videos.getAdapter()).getWrappedAdapter();
		assertTrue(Looping.until(() -> sights.getCount() == 2, 5000));
		// Passing a null convertView builds a fresh row outside the list, so taps on it need no
		// layout or scrolling.
		View row = sights.getView(0, null, videos);
		// Only the lengths are compared, not the text itself.
		assertEquals(sight(0).getSongName().length(), ((TextView) row.findViewById(R.id.tv_video_name)).getText().length());
		row.findViewById(R.id.iv_video_play).performClick();
		// Playing inline hides the cover image.
		assertEquals(View.GONE, row.findViewById(R.id.iv_cover).getVisibility());
		row.findViewById(R.id.iv_video_scale_big).performClick();
		assertEquals(SimplePlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		new VideoCopyDbHelper().deleteAll(); // both sights removed, then a pull
		fragment.onHeaderRefresh(null);
		assertTrue(Looping.until(() -> sights.getCount() == 0, 5000));
	}
}
