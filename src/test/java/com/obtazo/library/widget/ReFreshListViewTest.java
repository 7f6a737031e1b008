/*
 * Drives ReFreshListView with made-up touch events. RowAdapter shows each string as a 40-pixel
 * TextView, and touch builds a MotionEvent at x 50, sends it to the list and idles the main
 * looper. The test checks that the rows appear and that load-more fires once when all rows fit
 * with hasMore set. It also checks that a long downward drag from the top triggers one header
 * refresh only on release, after which refreshComplete reports true once.
 */
package com.obtazo.library.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.interfaces.LoadMoreable;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnLoadMoreListener;
import com.obtazo.library.listener.OnRefreshListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReFreshListViewTest {

	static class RowAdapter extends AbsAdapter<String> {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = new TextView(parent.getContext());
			view.setText(getItem(position));
			view.setHeight(40);
			return view;
		}
	}

	/**
	 * Only TextView children are read, so header and footer views of other types are not listed as
	 * rows.
	 */
	private static List<String> shownRows(ViewGroup list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof TextView) {
				rows.add(((TextView) list.getChildAt(i)).getText().toString());
			}
		}
		return rows;
	}

	/**
	 * Every event of a gesture carries the same down time, so the list sees one continuous
	 * gesture. Each event is recycled after it is sent.
	 */
	private static void touch(View view, int action, long down, float y) {
		MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 50, y, 0);
		view.dispatchTouchEvent(ev);
		ev.recycle();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pullRefreshesLoadsMoreAndShowsRows() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ReFreshListView list = new ReFreshListView(activity);
		activity.setContentView(list);
		final List<Refreshable> refreshed = new ArrayList<>();
		final List<LoadMoreable> loaded = new ArrayList<>();
		list.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onHeaderRefresh(Refreshable refreshable) {
				refreshed.add(refreshable);
			}
		});
		list.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(LoadMoreable moreable) {
				loaded.add(moreable);
			}
		});
		RowAdapter adapter = new RowAdapter();
		list.setAdapter(adapter);
		// hasMore is set before the rows arrive, so the first layout can report the end of the
		// list.
		list.setHasMore(true);
		adapter.setList(new ArrayList<>(Arrays.asList("first", "second", "third")));
		ShadowLooper.idleMainLooper();

		assertEquals(Arrays.asList("first", "second", "third"), shownRows(list));
		// all rows fit, so the end is reached at once
		assertEquals(1, loaded.size());
		// The load-more listener receives the list itself as its LoadMoreable.
		assertSame(list, loaded.get(0));

		// drag 300 px down from the top: the header opens by a third of it, past its own height
		long down = SystemClock.uptimeMillis();
		touch(list, MotionEvent.ACTION_DOWN, down, 100);
		// Moves in 30-pixel steps from 130 to 400, which makes ten moves after the press at 100.
		for (int y = 130; y <= 400; y += 30) {
			touch(list, MotionEvent.ACTION_MOVE, down, y);
		}
		// Nothing refreshes while the finger is still down.
		assertTrue(refreshed.isEmpty());
		touch(list, MotionEvent.ACTION_UP, down, 400);
		assertEquals(1, refreshed.size());
		assertSame(list, refreshed.get(0));
		// The first call ends the running refresh. The second finds none running and returns
		// false.
		assertTrue(list.refreshComplete());
		assertFalse(list.refreshComplete());
	}
}
