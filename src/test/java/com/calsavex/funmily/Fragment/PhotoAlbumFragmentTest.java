/*
 * Tests the photo album tab, using the world and helpers that AlbumJob provides. Two albums are
 * saved on the server through the app's own save task. The tab must then list them newest first
 * and fetch the HTML5 template. An album is shared, then deleted, and after a refresh the other
 * one is left. Starting a new album goes through the picture picker to ShowActivity with the picks
 * kept in `Constants.list_pics`. A second test syncs the box's three photos once the box has been
 * discovered on the LAN.
 */
package com.calsavex.funmily.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.album.AlbumJob;
import com.calsavex.funmily.activity.controller.SharePopupWindow;
import com.calsavex.funmily.activity.photoalbum.ShowActivity;
import com.calsavex.funmily.activity.photoalbum.choosepictures.ImgFileListActivity;
import com.calsavex.funmily.activity.photoalbum.choosepictures.Pictures;
import com.calsavex.funmily.adapter.album.PhotoAlbumAdapter;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.box.VodList;
import com.calsavex.funmily.task.album.SaveHomeAlbumTask;
import com.obtazo.library.widget.ReFreshListView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** 动感影集 tab: the template fetched; the user's albums from the server shared, deleted; a new one begun; the box's photos synced. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumFragmentTest extends AlbumJob {

	@Test
	public void albums() throws Exception {
		// The albums are saved in this order, and the list is expected to show the later one
		// first.
		for (String name : new String[] { "春节", "国庆" }) {
			SaveHomeAlbumTask.SaveHomeAlbumRequest r = new SaveHomeAlbumTask.SaveHomeAlbumRequest();
			r.playerId = Constants.getUser().uid;
			r.albumName = name;
			r.coverPath = world.server.baseUrl() + "art/" + name + ".png";
			new SaveHomeAlbumTask(RuntimeEnvironment.getApplication(), r, null).start();
			// The full 300 ms passes after each save, so the first save finishes before the second
			// starts.
			Looping.until(() -> false, 300);
		}
		View tab = photoAlbumTab();
		ListView list = (ListView) tab.findViewById(android.R.id.list);
		final PhotoAlbumAdapter albums = (PhotoAlbumAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertTrue(Looping.until(() -> albums.getSize() == 2, 8000));
		// Newest first: the second save ("国庆") is at position 0.
		assertEquals("国庆", albums.getItem(0).albumName);
		// Opening the tab also downloads the album template, checked through its index.html.
		assertTrue(Looping.until(() -> new File(Constants.getAlbumHtml5Path(), "index.html").exists(), 5000));

		View row = albums.getView(0, null, list);
		row.findViewById(R.id.view_share).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share instanceof SharePopupWindow && share.isShowing());
		PackageInfo weixin = new PackageInfo();
		// The package name comes from the share library's own constant, so the app's
		// installed-client check finds it.
		weixin.packageName = SHARE_MEDIA.WEIXIN.getClientPackage();
		shadowOf(tab.getContext().getPackageManager()).installPackage(weixin);
		share.findViewById(R.id.share_weixin).performClick();
		toast("分享完成");

		row.findViewById(R.id.view_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the dialog removes the album, and the adapter size drops from 2 to 1.
		assertTrue(Looping.until(() -> albums.getSize() == 1, 5000));
		((ReFreshListView) list).refresh();
		Looping.until(() -> false, 1000);
		assertEquals("春节", albums.getItem(0).albumName);

		// 新建: pictures picked, then the editor
		Pictures.onPhone("p1.jpg", "p2.jpg");
		// The title's left button starts the picture picker.
		tab.findViewById(R.id.btn_title_left).performClick();
		ImgFileListActivity picker = open(ImgFileListActivity.class, shadowOf((Activity) tab.getContext()).getNextStartedActivity());
		Pictures.pick(picker, 0, 1);
		assertEquals(ShowActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
		// Picking items 0 and 1 leaves exactly two pictures in the shared list that the editor
		// reads.
		assertEquals(2, Constants.list_pics.size());
	}

	@Test
	public void syncFromTheBoxFoundOnTheLan() throws Exception {
		View tab = photoAlbumTab();
		assertTrue(Looping.until(() -> Constants.getDeviceInfo() != null, 12000)); // the box's UDP announcement
		// The right title button starts the sync from the box that was found.
		tab.findViewById(R.id.btn_title_right).performClick();
		TextView text = (TextView) tab.findViewById(R.id.tv_content);
		assertTrue(Looping.until(() -> "同步成功！共3张，请去本地相册查看".equals(text.getText().toString()), 10000));
		// The sync writes all three of the box's photos into the app's photo directory.
		assertEquals(3, MApplication.getInstance().getPhotos().list().length);
		// A relative videoPath is resolved against the connected box's base URL.
		assertEquals(world.box.baseUrl() + "files/v.mp4", new VodList(new JSONObject().put("videoPath", "files/v.mp4")).getVideoPath());
	}
}
