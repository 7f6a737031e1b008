/*
 * Orders a song from the box's cached list, then opens the ordered list to move one song up and
 * delete another, checking the box's queue after each step. Row positions count from 0, and the
 * box's queue is compared by song title.
 */
package com.calsavex.funmily.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.obtazo.library.abs.AbsAdapter;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Songs cached on the box are ordered again; the ordered list moves one to the top and deletes another. */
@RunWith(RobolectricTestRunner.class)
public class OrderedSongActivityTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void tearDown() {
		world.stop();
	}

	@Test
	public void cachedSongGoesToTopAndAnotherIsDeleted() throws Exception {
		world.signIn("13800000011", "secret");
		world.connectBox();
		Intent cached = new Intent(RuntimeEnvironment.getApplication(), SongHistoryListActivity.class)
				.putExtra("type", SongHistoryListActivity.SongListType.cached);
		SongHistoryListActivity history = Robolectric.buildActivity(SongHistoryListActivity.class, cached).setup().get();
		ListView list = (ListView) history.findViewById(R.id.list);
		AbsAdapter<?> songs = SongLists.adapter(list);
		assertTrue(Looping.until(() -> songs.getCount() == 4, 10000)); // 清唱 and the box's three
		// Row 3 is the last of the four cached rows; ordering it appends it, so the queue goes
		// from two songs to three, with it last and the screen's counter reading 3.
		SongLists.click(list, 3, R.id.tv_order);
		assertTrue(Looping.until(() -> world.box.queue().size() == 3, 10000));
		assertEquals("朋友", world.box.queue().get(2));
		assertEquals("3", history.tv_num.getText().toString());

		SongLists.settle();
		history.findViewById(R.id.btn_title_right).performClick();
		// The ordered list is built from the intent the title button started.
		OrderedSongActivity ordered = Robolectric.buildActivity(OrderedSongActivity.class, SongLists.next()).setup().get();
		ListView rows = (ListView) ordered.findViewById(R.id.refresh_listview);
		AbsAdapter<?> queue = SongLists.adapter(rows);
		assertTrue(Looping.until(() -> queue.getCount() == 3, 10000));
		// As the expected order shows, the first song keeps its place and the song in row 2 moves
		// up to second.
		SongLists.click(rows, 2, R.id.tv_top);
		assertTrue(Looping.until(() -> world.box.queue().equals(Arrays.asList("月亮代表我的心", "朋友", "甜蜜蜜")), 10000));

		// Row 2 now holds the song that was pushed down; deleting it needs the confirm dialog's
		// positive button.
		SongLists.click(rows, 2, R.id.tv_delete);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Looping.until(() -> world.box.queue().equals(Arrays.asList("月亮代表我的心", "朋友")), 10000));
		// The counter updates after the box answers, so it is polled too.
		assertTrue(Looping.until(() -> "2".contentEquals(ordered.tv_num.getText()), 10000));
	}
}
