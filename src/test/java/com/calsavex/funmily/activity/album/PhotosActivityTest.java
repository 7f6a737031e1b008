package com.calsavex.funmily.activity.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.photoalbum.choosepictures.ImgFileListActivity;
import com.calsavex.funmily.activity.photoalbum.choosepictures.Pictures;
import com.calsavex.funmily.adapter.myAlbum.PhotosAdapter;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An album's photos: added by camera and picker, uploaded to the server, deleted in edit mode. */
@RunWith(RobolectricTestRunner.class)
public class PhotosActivityTest extends AlbumJob {

	static <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		Looping.until(() -> false, 600);
		return a;
	}

	static PhotosAdapter photos(Activity a) {
		return (PhotosAdapter) ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.listView)).getAdapter()).getWrappedAdapter();
	}

	/** Picks menu item n of the context menu just shown. */
	static void menu(int n) {
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(com.obtazo.library.R.id.obtazo_core_menu_items)).getChildAt(n).performClick();
	}

	/** An album made on the list screen, opened by its cover. */
	static PhotosActivity album(String name) throws Exception {
		final AlbumListActivity list = open(AlbumListActivity.class, null);
		list.findViewById(R.id.tv_create).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.tv_input)).setText(name);
		d.findViewById(R.id.btn_right).performClick();
		final ListView lv = (ListView) list.findViewById(R.id.listView);
		final Adapter albums = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		assertTrue(Looping.until(() -> albums.getCount() == 1, 5000));
		albums.getView(0, null, lv).findViewById(R.id.iv_cover2).performClick();
		return open(PhotosActivity.class, shadowOf(list).getNextStartedActivity());
	}

	/** A photo taken with the camera (menu item 拍照) and uploaded. */
	static void camera(final PhotosActivity p, View button, int colour) throws Exception {
		final int size = photos(p).getSize();
		button.performClick();
		menu(0);
		Intent camera = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Looping.until(() -> false, 600); // the camera takes a while
		Pictures.jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), colour);
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertTrue(Looping.until(() -> photos(p).getSize() == size + 1, 10000));
	}

	/** An album with two photos (red, the cover, then green). */
	static PhotosActivity withPhotos(String name) throws Exception {
		Pictures.onPhone();
		PhotosActivity p = album(name);
		assertTrue(Looping.until(() -> p.findViewById(R.id.view_empty).getVisibility() == View.VISIBLE, 5000));
		camera(p, p.findViewById(R.id.tv_create), Color.RED);
		camera(p, p.findViewById(R.id.tv_upload), Color.GREEN);
		return p;
	}

	@Test
	public void addsAndDeletesPhotos() throws Exception {
		final PhotosActivity p = album("旅行");
		assertTrue(Looping.until(() -> p.findViewById(R.id.view_empty).getVisibility() == View.VISIBLE, 5000));

		Pictures.onPhone("a.jpg", "b.jpg", "c.jpg");
		camera(p, p.findViewById(R.id.tv_create), Color.RED);

		// picker: two pictures of folder Camera
		p.findViewById(R.id.tv_upload).performClick();
		menu(1);
		Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
		final ImgFileListActivity picker = open(ImgFileListActivity.class, pick);
		final ListView folders = (ListView) picker.findViewById(R.id.list_folder);
		assertTrue(Looping.until(() -> folders.getCount() == 1, 5000));
		folders.performItemClick(null, 0, 0);
		AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.grid_picture);
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 2, 2);
		picker.findViewById(R.id.btn_title_right).performClick();
		shadowOf(p).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertTrue(Looping.until(() -> photos(p).getSize() == 3, 10000));

		// edit mode: delete one
		p.findViewById(R.id.btn_title_right1).performClick();
		ListView lv = (ListView) p.findViewById(R.id.listView);
		photos(p).getView(0, null, lv).findViewById(R.id.checkBox2).performClick();
		p.findViewById(R.id.tv_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
		assertTrue(Looping.until(() -> "删除选择的照片成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(2, photos(p).getSize());

		final PhotosActivity again = open(PhotosActivity.class, p.getIntent());
		assertTrue(Looping.until(() -> photos(again).getSize() == 2, 5000));
	}
}
