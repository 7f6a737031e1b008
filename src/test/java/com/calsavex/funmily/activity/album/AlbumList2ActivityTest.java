package com.calsavex.funmily.activity.album;

import static com.calsavex.funmily.activity.album.PhotosActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.photoalbum.choosepictures.Pictures;
import com.calsavex.funmily.model.my_album.AlbumModel;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Box photos kept on the phone, uploaded in the background into an album picked (or made) here. */
@RunWith(RobolectricTestRunner.class)
public class AlbumList2ActivityTest extends AlbumJob {

	private static Adapter albums(AlbumList2Activity a) {
		return ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.listView)).getAdapter()).getWrappedAdapter();
	}

	@Test
	public void uploadsIntoAlbum() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		ArrayList<String> kept = new ArrayList<String>();
		kept.add(Pictures.jpeg(new File(dir, "box1.jpg"), Color.BLUE).getPath());
		kept.add(Pictures.jpeg(new File(dir, "box2.jpg"), Color.YELLOW).getPath());
		final AlbumList2Activity a = open(AlbumList2Activity.class, new Intent().putExtra("list", kept));
		assertTrue(Looping.until(() -> a.emptyView.getVisibility() == android.view.View.VISIBLE, 5000));
		a.findViewById(R.id.tv_create).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.tv_input)).setText("盒子照片");
		d.findViewById(R.id.btn_right).performClick();
		assertTrue(Looping.until(() -> albums(a).getCount() == 1, 5000));

		albums(a).getView(0, null, (ListView) a.findViewById(R.id.listView)).findViewById(R.id.iv_cover2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick(); // 确认
		assertTrue(a.isFinishing());
		assertTrue(Looping.until(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()), 10000));

		final AlbumListActivity list = open(AlbumListActivity.class, null);
		final Adapter mine = ((HeaderViewListAdapter) ((ListView) list.findViewById(R.id.listView)).getAdapter()).getWrappedAdapter();
		assertTrue(Looping.until(() -> mine.getCount() == 1, 5000));
		assertEquals(2, ((AlbumModel) mine.getItem(1)).photoCount);
	}
}
