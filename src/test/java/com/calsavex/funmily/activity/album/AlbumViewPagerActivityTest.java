package com.calsavex.funmily.activity.album;

import static com.calsavex.funmily.activity.album.PhotosActivityTest.menu;
import static com.calsavex.funmily.activity.album.PhotosActivityTest.open;
import static com.calsavex.funmily.activity.album.PhotosActivityTest.photos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A photo opened large from the album: made the cover, then deleted, on the server. */
@RunWith(RobolectricTestRunner.class)
public class AlbumViewPagerActivityTest extends AlbumJob {

	@Test
	public void setsCoverAndDeletes() throws Exception {
		final PhotosActivity p = PhotosActivityTest.withPhotos("海边");
		String green = photos(p).getItem(0).photoPath;
		photos(p).getView(0, null, (ListView) p.findViewById(R.id.listView)).findViewById(R.id.imageView1).performClick();
		Intent show = shadowOf(p).getNextStartedActivityForResult().intent;
		final AlbumViewPagerActivity v = open(AlbumViewPagerActivity.class, show);
		assertEquals("1/2", ((TextView) v.findViewById(R.id.tv_index)).getText().toString());

		v.findViewById(R.id.btn_title_right).performClick();
		menu(0); // 设置为封面
		assertTrue(Looping.until(() -> "修改相册封面成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		v.findViewById(R.id.btn_title_right).performClick();
		menu(0); // 删除 (the cover item is gone)
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
		assertTrue(Looping.until(() -> "删除照片成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("1/1", ((TextView) v.findViewById(R.id.tv_index)).getText().toString());

		v.finish();
		shadowOf(p).receiveResult(show, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
		assertEquals(1, photos(p).getSize());
		final PhotosActivity again = open(PhotosActivity.class, p.getIntent());
		assertTrue(Looping.until(() -> photos(again).getSize() == 1, 5000));
		p.finish();
		assertEquals(green, shadowOf(p).getResultIntent().getStringExtra("cover"));
	}
}
