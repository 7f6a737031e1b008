package com.calsavex.funmily.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.AdapterView;
import android.os.Environment;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.controller.SharePopupWindow;
import com.calsavex.funmily.activity.photoalbum.ShowActivity;
import com.calsavex.funmily.activity.photoalbum.choosepictures.ImgFileListActivity;
import com.calsavex.funmily.activity.photoalbum.choosepictures.Pictures;
import com.calsavex.funmily.adapter.album.PhotoAlbumAdapter;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.User;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.widget.ReFreshListView;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.calsavex.funmily.task.album.SaveHomeAlbumTask;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 动感影集 tab: the user's animated albums from the server, shared, deleted; a new one started; the template fetched. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumFragmentTest {

	private JobWorld world;

	@Before
	public void setUp() throws Exception {
		world = JobWorld.start();
		User u = world.signIn("13800000003", "secret");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String name : new String[] { "春节", "国庆" }) {
			SaveHomeAlbumTask.SaveHomeAlbumRequest r = new SaveHomeAlbumTask.SaveHomeAlbumRequest();
			r.playerId = u.uid;
			r.albumName = name;
			r.coverPath = world.server.baseUrl() + "art/" + name + ".png";
			r.templateId = "2";
			final boolean[] done = new boolean[1];
			new SaveHomeAlbumTask(RuntimeEnvironment.getApplication(), r, new OnTaskCompleteListener<Boolean>() {
				public void onTaskComplete(Boolean b) {
					done[0] = true;
				}

				public void onTaskLoadMoreComplete(Boolean b) {
				}

				public void onTaskFailed(String m, int c) {
				}

				public void onTaskCancel() {
				}
			}).start();
			assertTrue(Looping.until(() -> done[0], 5000));
		}
	}

	@After
	public void tearDown() {
		world.stop();
	}

	@Test
	public void albums() throws Exception {
		// MainActivity's tab 3 holds it; here it is hosted alone
		final Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		final PhotoAlbumFragment f = new PhotoAlbumFragment();
		main.getFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		final ListView list = (ListView) main.findViewById(android.R.id.list);
		final PhotoAlbumAdapter albums = (PhotoAlbumAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertTrue(Looping.until(() -> albums.getSize() == 2, 8000));
		assertEquals("国庆", albums.getItem(0).albumName);
		// the album template was fetched and unpacked
		assertTrue(Looping.until(() -> new File(Constants.getAlbumHtml5Path(), "index.html").exists(), 5000));

		View row = albums.getView(0, null, list);
		row.findViewById(R.id.view_share).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share instanceof SharePopupWindow && share.isShowing());
		PackageInfo weixin = new PackageInfo();
		weixin.packageName = SHARE_MEDIA.WEIXIN.getClientPackage();
		shadowOf(main.getPackageManager()).installPackage(weixin);
		share.findViewById(R.id.share_weixin).performClick();
		assertTrue(Looping.until(() -> "分享完成".equals(ShadowToast.getTextOfLatestToast()), 3000));

		row.findViewById(R.id.view_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Looping.until(() -> albums.getSize() == 1, 5000));
		((ReFreshListView) list).refresh();
		Looping.until(() -> false, 1000);
		assertEquals(1, albums.getSize());
		assertEquals("春节", albums.getItem(0).albumName);

		// a new one: pictures picked, then the editor
		Pictures.onPhone("p1.jpg", "p2.jpg");
		main.findViewById(R.id.btn_title_left).performClick();
		final ImgFileListActivity picker = Robolectric.buildActivity(ImgFileListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final ListView folders = (ListView) picker.findViewById(R.id.list_folder);
		assertTrue(Looping.until(() -> folders.getCount() == 1, 5000));
		folders.performItemClick(null, 0, 0);
		AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.grid_picture);
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		Looping.until(() -> false, 600);
		picker.findViewById(R.id.btn_title_right).performClick();
		assertEquals(ShowActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, Constants.list_pics.size());
	}
}
