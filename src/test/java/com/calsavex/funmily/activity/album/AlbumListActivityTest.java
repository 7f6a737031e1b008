package com.calsavex.funmily.activity.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.adapter.myAlbum.AlbumAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 我的相册: albums listed from the server, created, renamed, opened and deleted there. */
@RunWith(RobolectricTestRunner.class)
public class AlbumListActivityTest extends AlbumJob {

	private AlbumListActivity open() throws Exception {
		final AlbumListActivity a = Robolectric.buildActivity(AlbumListActivity.class).setup().get();
		Looping.until(() -> false, 600);
		return a;
	}

	private static AlbumAdapter adapter(AlbumListActivity a) {
		return (AlbumAdapter) ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.listView)).getAdapter()).getWrappedAdapter();
	}

	private static View row(AlbumListActivity a, int position) {
		return adapter(a).getView(position, null, (ListView) a.findViewById(R.id.listView));
	}

	private static void create(AlbumListActivity a, View button, String name) throws Exception {
		final int size = adapter(a).getSize();
		button.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.tv_input)).setText(name);
		d.findViewById(R.id.btn_right).performClick();
		assertTrue(Looping.until(() -> adapter(a).getSize() > size, 5000));
	}

	@Test
	public void albums() throws Exception {
		final AlbumListActivity a = open();
		assertTrue(Looping.until(() -> a.emptyView.getVisibility() == View.VISIBLE, 5000));
		a.findViewById(R.id.tv_create).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		assertEquals("输入名称有误，请重新输入名称", ShadowToast.getTextOfLatestToast());
		create(a, a.findViewById(R.id.tv_create), "春游");
		View row = row(a, 0);
		create(a, row.findViewById(R.id.view_create), "家庭");
		assertEquals(3, adapter(a).getSize());
		Looping.until(() -> false, 300);

		// rename the newest album through its menu
		row = row(a, 0);
		assertEquals("家庭", ((TextView) row.findViewById(R.id.tv_title2)).getText().toString());
		row.findViewById(R.id.iv_more2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_change_song_name).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.tv_input)).setText("家人");
		d.findViewById(R.id.btn_right).performClick();
		assertTrue(Looping.until(() -> "修改相册名称成功".equals(ShadowToast.getTextOfLatestToast()), 5000));

		// an album without photos: the cover item opens the album instead
		row.findViewById(R.id.iv_more2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_change_cover).performClick();
		assertEquals("当前相册没有照片，不能修改封面", ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotosActivity.class.getName(), next.getComponent().getClassName());

		// delete the other one
		row(a, 1).findViewById(R.id.iv_more).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
		assertTrue(Looping.until(() -> "删除相册成功".equals(ShadowToast.getTextOfLatestToast()), 5000));

		final AlbumListActivity again = open();
		assertTrue(Looping.until(() -> adapter(again).getSize() == 2, 5000));
		assertEquals("家人", adapter(again).getItem(1).name);
	}
}
