/*
 * Base for the album tests: before each test it starts a fresh test world, signs a user in and
 * marks external storage as mounted, and stops the world after. Static steps build on each other.
 * open builds a screen and waits out its opening animation. album makes an album on the list
 * screen and opens it, camera adds one camera photo through the album's menu, and withPhotos
 * chains them for a two-photo album. The rest read list adapters and rows, pick context menu
 * items, fill the name dialog and wait for toasts.
 */
package com.calsavex.funmily.activity.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calsavex.funmily.Fragment.PhotoAlbumFragment;
import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.MainActivity;
import com.calsavex.funmily.activity.controller.CommonController;
import com.calsavex.funmily.activity.photoalbum.choosepictures.Pictures;
import com.calsavex.funmily.adapter.myAlbum.AlbumAdapter;
import com.calsavex.funmily.adapter.myAlbum.PhotosAdapter;
import com.calsavex.funmily.common.Constants;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A signed-in user with the server's addresses and a mounted card; the steps the album screens share. */
public abstract class AlbumJob {

	/**
	 * Made in setUp rather than where it is declared, so the world exists only once the test
	 * runner calls setUp.
	 */
	protected JobWorld world;

	@Before
	public void setUp() throws Exception {
		world = JobWorld.start();
		world.signIn("13800000002", "secret");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		world.stop();
	}

	/** The animated album template, fetched as at login. */
	protected static void template() throws Exception {
		// Starts the template download and waits up to 5 s for its index.html in the album
		// template folder.
		CommonController.downLoadHtml5();
		assertTrue(Looping.until(() -> new File(Constants.getAlbumHtml5Path(), "index.html").exists(), 5000));
	}

	/** A screen, once its opening animation is over (before that it starts nothing). */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		// Before its opening animation ends the screen starts nothing, so taps made earlier would
		// open no screen.
		Looping.until(() -> false, 600);
		return a;
	}

	/** The 动感影集 tab: MainActivity on its third page; returns the page's view. */
	public static View photoAlbumTab() throws Exception {
		MainActivity main = open(MainActivity.class, null);
		main.findViewById(R.id.tab3).performClick();
		View tab = null;
		// The page's view is taken from the last PhotoAlbumFragment found; with none attached the
		// method returns null.
		for (Fragment f : main.getFragmentManager().getFragments()) {
			tab = f instanceof PhotoAlbumFragment ? f.getView() : tab;
		}
		return tab;
	}

	/** The adapter of a list of the screen, without the list's headers. */
	@SuppressWarnings("unchecked")
	public static <A> A list(Activity a, int id) {
		// The result's type is whatever the caller assigns it to; a wrong type only fails where
		// the value is used.
		return (A) ((HeaderViewListAdapter) ((ListView) a.findViewById(id)).getAdapter()).getWrappedAdapter();
	}

	public static View row(Activity a, int id, int position) {
		// The row is built afresh from the wrapped adapter with no convertView, so it reflects the
		// current data and can be tapped directly.
		return ((HeaderViewListAdapter) ((ListView) a.findViewById(id)).getAdapter()).getWrappedAdapter()
				.getView(position, null, (ListView) a.findViewById(id));
	}

	/** Picks item n of the context menu shown last. */
	public static void menu(int n) {
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(com.obtazo.library.R.id.obtazo_core_menu_items)).getChildAt(n).performClick();
	}

	public static void toast(final String text) throws Exception {
		// Waits up to 10 s for the latest toast to match, and prints the expected text if it never
		// does.
		assertTrue(text, Looping.until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	/** The album-name dialog that button opens, confirmed with name. */
	static void name(View button, String name) {
		// The dialog is taken as the latest one shown, so the click must open it and nothing may
		// show another dialog in between.
		button.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.tv_input)).setText(name);
		d.findViewById(R.id.btn_right).performClick();
	}

	/** An album made on the list screen, opened by its cover. */
	static PhotosActivity album(String name) throws Exception {
		AlbumListActivity a = open(AlbumListActivity.class, null);
		name(a.findViewById(R.id.tv_create), name);
		final AlbumAdapter albums = list(a, R.id.listView);
		// The adapter's size runs one above the albums made: one new album gives 2. Row 0 holds
		// the new album, and its cover opens it.
		assertTrue(Looping.until(() -> albums.getSize() == 2, 5000));
		row(a, R.id.listView, 0).findViewById(R.id.iv_cover2).performClick();
		return open(PhotosActivity.class, shadowOf(a).getNextStartedActivity());
	}

	/** A photo taken with the camera (menu item 拍照 of button) and uploaded. */
	static void camera(PhotosActivity p, View button, int colour) throws Exception {
		final PhotosAdapter photos = list(p, R.id.listView);
		// The size is read before the camera is used, so the wait below can require exactly one
		// more photo.
		final int size = photos.getSize();
		button.performClick();
		menu(0);
		Intent camera = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The picture is written only after this wait, to the path the camera intent asked for,
		// and then handed back as RESULT_OK.
		Looping.until(() -> false, 600); // the camera takes a while
		Pictures.jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), colour);
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertTrue(Looping.until(() -> photos.getSize() == size + 1, 10000));
	}

	/** An album with two photos: red (the cover), then green. */
	static PhotosActivity withPhotos(String name) throws Exception {
		// The phone's picture store is set up with its default contents before the album is made.
		Pictures.onPhone();
		PhotosActivity p = album(name);
		// The first photo goes in through the empty album's create button and the second through
		// the upload button.
		camera(p, p.findViewById(R.id.tv_create), Color.RED);
		camera(p, p.findViewById(R.id.tv_upload), Color.GREEN);
		return p;
	}
}
