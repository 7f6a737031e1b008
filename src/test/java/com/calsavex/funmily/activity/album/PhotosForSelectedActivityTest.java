package com.calsavex.funmily.activity.album;

import static com.calsavex.funmily.activity.album.PhotosActivityTest.open;
import static com.calsavex.funmily.activity.album.PhotosActivityTest.photos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.adapter.myAlbum.AlbumAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 修改封面 from the album's menu: one photo picked as the cover on the server. */
@RunWith(RobolectricTestRunner.class)
public class PhotosForSelectedActivityTest extends AlbumJob {

	private static AlbumAdapter albums(AlbumListActivity a) {
		return (AlbumAdapter) ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.listView)).getAdapter()).getWrappedAdapter();
	}

	@Test
	public void picksCover() throws Exception {
		PhotosActivityTest.withPhotos("生日");
		final AlbumListActivity list = open(AlbumListActivity.class, null);
		assertTrue(Looping.until(() -> albums(list).getSize() == 2, 5000));
		ListView lv = (ListView) list.findViewById(R.id.listView);
		albums(list).getView(0, null, lv).findViewById(R.id.iv_more2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_change_cover).performClick();
		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		final PhotosForSelectedActivity s = open(PhotosForSelectedActivity.class, pick);
		assertTrue(Looping.until(() -> photos(s).getSize() == 2, 5000));

		String green = photos(s).getItem(0).photoPath;
		photos(s).getView(0, null, (ListView) s.findViewById(R.id.listView)).findViewById(R.id.imageView1).performClick();
		s.findViewById(R.id.btn_title_right).performClick();
		assertTrue(Looping.until(() -> "修改相册封面成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		shadowOf(list).receiveResult(pick, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals(green, albums(list).getItem(1).photoCover);

		final AlbumListActivity again = open(AlbumListActivity.class, null);
		assertTrue(Looping.until(() -> albums(again).getSize() == 2, 5000));
		assertEquals(green, albums(again).getItem(1).photoCover);
	}
}
