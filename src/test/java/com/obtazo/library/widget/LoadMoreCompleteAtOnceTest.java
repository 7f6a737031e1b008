/*
 * Gives each list type two end-of-list scrolls, using a listener that counts its calls and
 * completes on the spot. Each list must report two loads.
 */
package com.obtazo.library.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.obtazo.library.listener.OnLoadMoreListener;
import com.obtazo.library.widget.recycler.RefreshRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** A load-more listener that finishes inside onLoadMore (no more data, a cache) still gets the next load. */
@RunWith(RobolectricTestRunner.class)
public class LoadMoreCompleteAtOnceTest {

	/**
	 * A new test instance per method starts this count at zero for each test.
	 */
	private int loads;
	private final OnLoadMoreListener completesAtOnce = loadMoreable -> {
		loads++;
		loadMoreable.loadMoreComplete();
	};

	@Test
	public void gridLoadsAgain() {
		LoadMoreGridView grid = new LoadMoreGridView(Robolectric.setupActivity(Activity.class));
		grid.setHasMore(true);
		grid.setOnLoadMoreListener(completesAtOnce);
		// onScroll takes the first visible position, the visible count and the total. Here 10+9
		// reaches 19 and 11+9 reaches 20 of 20 items, and each call must start a load.
		grid.onScroll(grid, 10, 9, 20);
		grid.onScroll(grid, 11, 9, 20);
		assertEquals(2, loads);
	}

	@Test
	public void recyclerLoadsAgain() {
		RefreshRecyclerView view = new RefreshRecyclerView(Robolectric.setupActivity(Activity.class));
		view.setHasMore(true);
		view.setOnLoadMoreListener(completesAtOnce);
		// The private scroll listener is called directly. Each downward scroll of 10 must start a
		// load.
		RecyclerView.OnScrollListener scroll = ReflectionHelpers.getField(view, "onScrollListener");
		scroll.onScrolled(view.getRecyclerView(), 0, 10);
		scroll.onScrolled(view.getRecyclerView(), 0, 10);
		assertEquals(2, loads);
	}
}
