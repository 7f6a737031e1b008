package com.calsavex.funmily.activity.photoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calsavex.funmily.Fragment.PhotoAlbumFragment;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.photoalbum.choosepictures.Pictures;
import com.calsavex.funmily.adapter.album.PhotoAlbumAdapter;
import com.calsavex.funmily.common.Constants;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Publishing an animated album: its files uploaded, the album saved on the server, progress shown on the tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SizedWebView.class)
public class SaveAlbumActivityTest extends AnimatedJob {

	@Test
	public void publishes() throws Exception {
		// the 动感影集 tab, which shows uploads (MainActivity holds it; here it is hosted alone)
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		main.getFragmentManager().beginTransaction().add(android.R.id.content, new PhotoAlbumFragment()).commitNow();
		final ViewGroup bars = (ViewGroup) main.findViewById(R.id.ll_statues_bar);
		ListView list = (ListView) main.findViewById(android.R.id.list);
		final PhotoAlbumAdapter albums = (PhotoAlbumAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();

		List<String> pics = Pictures.onPhone("v1.jpg", "v2.jpg");
		Constants.list_pics.addAll(pics);
		ShowActivity show = ShowActivityTest.open(ShowActivity.class, null);
		show.findViewById(R.id.btn_title_right).performClick();
		Intent next = shadowOf(show).getNextStartedActivityForResult().intent;
		SaveAlbumActivity save = ShowActivityTest.open(SaveAlbumActivity.class, next);
		((TextView) save.findViewById(R.id.tv_cover)).setText("毕业");

		// the pictures are gone from the phone
		File cover = new File(pics.get(0));
		cover.delete();
		save.findViewById(R.id.tv_save).performClick();
		assertEquals("照片已删除，无法完成制作", ShadowToast.getTextOfLatestToast());

		Pictures.jpeg(cover, Color.MAGENTA);
		Looping.until(() -> false, 2100);
		save.findViewById(R.id.tv_save).performClick();
		assertTrue(save.isFinishing());
		assertEquals(1, bars.getChildCount());
		assertTrue(Looping.until(() -> bars.getChildCount() == 0 && albums.getSize() == 1, 10000));
		assertEquals("毕业", albums.getItem(0).albumName);

		shadowOf(show).receiveResult(next, shadowOf(save).getResultCode(), null);
		assertTrue(show.isFinishing());
	}
}
