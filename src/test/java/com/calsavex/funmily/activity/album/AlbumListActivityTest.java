/*
 * Covers the album list reached from the main screen's fourth tab and the form that picks an album
 * for box photos. The first test makes albums from the empty list, rejects a blank name, renames
 * the newest album, is refused a cover change while the album has no photos, and deletes the other
 * album. It then reopens the list, so what remains is read back from the server. The second test
 * passes two local pictures to the pick form, makes an album there, confirms the upload into it,
 * and checks the photo count on the plain album list.
 */
package com.calsavex.funmily.activity.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.MainActivity;
import com.calsavex.funmily.activity.photoalbum.choosepictures.Pictures;
import com.calsavex.funmily.adapter.myAlbum.Album2Adapter;
import com.calsavex.funmily.adapter.myAlbum.AlbumAdapter;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 我的相册 and its pick-an-album form: albums from the server made, renamed, opened, deleted, uploaded into. */
@RunWith(RobolectricTestRunner.class)
public class AlbumListActivityTest extends AlbumJob {

	@Test
	public void albums() throws Exception {
		MainActivity main = open(MainActivity.class, null);
		main.findViewById(R.id.tab4).performClick(); // 我的
		main.findViewById(R.id.my_layout_photo_album).performClick();
		// The album list is built from the intent the main screen started, so the tap on the tab's
		// album row is what opens it.
		final AlbumListActivity a = open(AlbumListActivity.class, shadowOf(main).getNextStartedActivity());
		final AlbumAdapter albums = list(a, R.id.listView);
		// A new user has no albums, so the empty view must show first.
		assertTrue(Looping.until(() -> a.emptyView.getVisibility() == View.VISIBLE, 5000));
		name(a.findViewById(R.id.tv_create), " ");
		// A name of one space is refused with a toast and no album is made.
		assertEquals("输入名称有误，请重新输入名称", ShadowToast.getTextOfLatestToast());
		name(a.findViewById(R.id.tv_create), "春游");
		assertTrue(Looping.until(() -> albums.getSize() == 2, 5000));
		// The create view inside row 0 opens the same name dialog, making a second album.
		name(row(a, R.id.listView, 0).findViewById(R.id.view_create), "家庭");
		assertTrue(Looping.until(() -> albums.getSize() == 3, 5000));

		// the newest: renamed; without photos its cover item opens it instead
		View row = row(a, R.id.listView, 0);
		assertEquals("家庭", ((TextView) row.findViewById(R.id.tv_title2)).getText().toString());
		row.findViewById(R.id.iv_more2).performClick();
		// The rename button of the album's menu opens the same name dialog as create.
		name(ShadowDialog.getLatestDialog().findViewById(R.id.btn_change_song_name), "家人");
		toast("修改相册名称成功");
		row.findViewById(R.id.iv_more2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_change_cover).performClick();
		assertEquals("当前相册没有照片，不能修改封面", ShadowToast.getTextOfLatestToast());
		// When the album has no photos, the change-cover button only shows the toast and then
		// opens the album's photo screen.
		assertEquals(PhotosActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// the other one deleted
		row(a, R.id.listView, 1).findViewById(R.id.iv_more).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
		// The left button of the confirm dialog is the one that deletes.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
		toast("删除相册成功");

		final AlbumAdapter again = list(open(AlbumListActivity.class, null), R.id.listView);
		assertTrue(Looping.until(() -> again.getSize() == 2, 5000));
		// A fresh list screen loads from the server: one album left gives size 2, and item 1
		// carries the new name.
		assertEquals("家人", again.getItem(1).name);
	}

	@Test
	public void pickedAlbumTakesBoxPhotos() throws Exception {
		// Two pictures are written to the cache folder and their paths passed in the list extra,
		// standing for photos the form uploads.
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		ArrayList<String> kept = new ArrayList<String>();
		kept.add(Pictures.jpeg(new File(dir, "box1.jpg"), Color.BLUE).getPath());
		kept.add(Pictures.jpeg(new File(dir, "box2.jpg"), Color.YELLOW).getPath());
		final AlbumList2Activity a = open(AlbumList2Activity.class, new Intent().putExtra("list", kept));
		final Album2Adapter albums = list(a, R.id.listView);
		assertTrue(Looping.until(() -> a.emptyView.getVisibility() == View.VISIBLE, 5000));
		name(a.findViewById(R.id.tv_create), "盒子照片");
		assertTrue(Looping.until(() -> albums.getSize() == 2, 5000));

		row(a, R.id.listView, 0).findViewById(R.id.iv_cover2).performClick();
		// Tapping the new album's cover asks for confirmation; confirming closes the form and the
		// upload ends with a toast.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick(); // 确认
		assertTrue(a.isFinishing());
		toast("上传成功");

		final AlbumAdapter mine = list(open(AlbumListActivity.class, null), R.id.listView);
		assertTrue(Looping.until(() -> mine.getSize() == 2, 5000));
		// The album now holds both pictures passed in.
		assertEquals(2, mine.getItem(1).photoCount);
	}
}
