/*
 * Tests an album's photo screen against the server. Photos are added with the camera and from the
 * phone's picker, one is deleted in edit mode, and a reopened screen shows what the server keeps.
 * The large viewer sets a photo as the cover and deletes one, and its result is handed back to the
 * photo screen. Covers are also changed from the album list menu through the photo selection
 * screen. Every screen started for a result is built by hand from its captured intent, and its
 * result is passed back with receiveResult.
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
import com.calsavex.funmily.activity.photoalbum.choosepictures.ImgFileListActivity;
import com.calsavex.funmily.activity.photoalbum.choosepictures.Pictures;
import com.calsavex.funmily.adapter.myAlbum.AlbumAdapter;
import com.calsavex.funmily.adapter.myAlbum.PhotosAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** An album's photos: added by camera and picker, viewed large, made the cover, deleted, all on the server. */
@RunWith(RobolectricTestRunner.class)
public class PhotosActivityTest extends AlbumJob {

	@Test
	public void addsAndDeletesPhotos() throws Exception {
		// Three pictures are placed on the phone, so the picker below has items 0 to 2 to choose
		// from.
		Pictures.onPhone("a.jpg", "b.jpg", "c.jpg");
		final PhotosActivity p = album("旅行");
		final PhotosAdapter photos = list(p, R.id.listView);
		assertTrue(Looping.until(() -> p.findViewById(R.id.view_empty).getVisibility() == View.VISIBLE, 5000));
		camera(p, p.findViewById(R.id.tv_create), Color.RED);

		p.findViewById(R.id.tv_upload).performClick();
		// Menu item 1 of the upload button picks from the phone instead of the camera.
		menu(1); // 从手机相册选择
		Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
		ImgFileListActivity picker = open(ImgFileListActivity.class, pick);
		// Picking items 0 and 2 adds two photos to the one from the camera, so 3 are expected.
		Pictures.pick(picker, 0, 2);
		shadowOf(p).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertTrue(Looping.until(() -> photos.getSize() == 3, 10000));

		p.findViewById(R.id.btn_title_right1).performClick(); // 编辑
		// The checkbox only shows in edit mode, so the edit button is pressed first.
		row(p, R.id.listView, 0).findViewById(R.id.checkBox2).performClick();
		p.findViewById(R.id.tv_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
		toast("删除选择的照片成功");
		// The size drops as soon as the delete's toast shows, without reloading the list.
		assertEquals(2, photos.getSize());

		// Opening the screen again with the same intent reloads the photos from the server.
		final PhotosAdapter again = list(open(PhotosActivity.class, p.getIntent()), R.id.listView);
		assertTrue(Looping.until(() -> again.getSize() == 2, 5000));
	}

	@Test
	public void viewerSetsCoverAndDeletes() throws Exception {
		PhotosActivity p = withPhotos("海边");
		PhotosAdapter photos = list(p, R.id.listView);
		// Newest photos come first, so item 0 is the green one taken second.
		String green = photos.getItem(0).photoPath;
		row(p, R.id.listView, 0).findViewById(R.id.imageView1).performClick();
		Intent show = shadowOf(p).getNextStartedActivityForResult().intent;
		AlbumViewPagerActivity v = open(AlbumViewPagerActivity.class, show);
		TextView index = (TextView) v.findViewById(R.id.tv_index);
		// The index counts from 1, so the first of two photos reads 1/2.
		assertEquals("1/2", index.getText().toString());

		v.findViewById(R.id.btn_title_right).performClick();
		menu(0); // 设置为封面
		toast("修改相册封面成功");
		v.findViewById(R.id.btn_title_right).performClick();
		menu(0); // 删除, now the only item
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
		toast("删除照片成功");
		assertEquals("1/1", index.getText().toString());

		v.finish();
		// The viewer's result carries the deletion back; handing it over updates the photo list at
		// once.
		shadowOf(p).receiveResult(show, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
		assertEquals(1, photos.getSize());
		final PhotosAdapter again = list(open(PhotosActivity.class, p.getIntent()), R.id.listView);
		assertTrue(Looping.until(() -> again.getSize() == 1, 5000));
		p.finish();
		// Finishing the photo screen returns the cover path as the "cover" extra, which must be
		// the green photo's path.
		assertEquals(green, shadowOf(p).getResultIntent().getStringExtra("cover"));
	}

	@Test
	public void coverPickedFromAlbumMenu() throws Exception {
		// Only the album made here is needed; its photo screen is left open and is not used again.
		withPhotos("生日");
		AlbumListActivity a = open(AlbumListActivity.class, null);
		final AlbumAdapter albums = list(a, R.id.listView);
		assertTrue(Looping.until(() -> albums.getSize() == 2, 5000));
		row(a, R.id.listView, 0).findViewById(R.id.iv_more2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_change_cover).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		PhotosForSelectedActivity s = open(PhotosForSelectedActivity.class, pick);
		final PhotosAdapter photos = list(s, R.id.listView);
		assertTrue(Looping.until(() -> photos.getSize() == 2, 5000));

		String green = photos.getItem(0).photoPath;
		// Tapping a photo's image selects it on this screen; the confirm button then saves it as
		// the cover.
		row(s, R.id.listView, 0).findViewById(R.id.imageView1).performClick();
		s.findViewById(R.id.btn_title_right).performClick(); // 完成
		toast("修改相册封面成功");
		// Handing the result back changes the cover in the list already shown, and a reopened list
		// confirms the server stored it.
		shadowOf(a).receiveResult(pick, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals(green, albums.getItem(1).photoCover);

		final AlbumAdapter again = list(open(AlbumListActivity.class, null), R.id.listView);
		assertTrue(Looping.until(() -> again.getSize() == 2, 5000));
		assertEquals(green, again.getItem(1).photoCover);
	}
}
