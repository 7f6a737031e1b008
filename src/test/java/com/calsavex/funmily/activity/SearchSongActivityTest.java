/*
 * Drives the song search screen against the test world's server and box. With the field empty the
 * search key only raises a toast. A keyword search fills the list with 20 songs, and a scroll that
 * reaches the last row loads 2 more. Ordering row 1 is refused while no box is connected; once one
 * is, the row's song reaches the box's queue.
 */
package com.calsavex.funmily.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.adapter.MainListOrderSongAdaper;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Keyword search on the server, a second page on scrolling, then ordering a hit to the box. */
@RunWith(RobolectricTestRunner.class)
public class SearchSongActivityTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void tearDown() {
		world.stop();
	}

	@Test
	public void searchPagesAndOrdersToTheBox() throws Exception {
		world.signIn("13800000010", "secret");
		// The saved login info is dropped right after signing in, and the rest of the test expects
		// searching and ordering to work without it.
		Constants.clearLoginInfo();
		SearchSongActivity activity = Robolectric.setupActivity(SearchSongActivity.class);
		EditText edit = (EditText) activity.findViewById(android.R.id.edit);

		// The search is started through the editor action, as the keyboard's search key would
		// start it.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请输入搜索歌名、歌星", ShadowToast.getTextOfLatestToast());

		edit.setText("周末合唱团");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final MainListOrderSongAdaper adapter = (MainListOrderSongAdaper) SongLists.adapter(activity.lv_refresh);
		assertTrue(Looping.until(() -> adapter.getCount() == 20, 10000));
		// The arguments are first visible row 0, 30 rows visible and 30 in total, so 0 + 30
		// reaches the total and the list asks for the next page.
		activity.lv_refresh.onScroll(activity.lv_refresh, 0, 30, 30); // scrolled to the end
		assertTrue(Looping.until(() -> adapter.getCount() == 22, 10000));

		SongLists.click(activity.lv_refresh, 1, R.id.tv_order);
		assertEquals("未连接设备，请先连接盒子", ShadowToast.getTextOfLatestToast());

		world.connectBox();
		// The song name is read from the adapter, so the queue check follows whatever row 1 holds.
		SongLists.click(activity.lv_refresh, 1, R.id.tv_order);
		String song = adapter.getItem(1).songName;
		assertTrue(Looping.until(() -> world.box.queue().contains(song), 10000));
		assertEquals(3, world.box.queue().size());
	}
}
