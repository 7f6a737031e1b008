/*
 * Adds paging to ReFreshListTask by moving request.start before each run. A pull sets it to 0 and
 * calls start(false); reaching the end adds count and calls start(true). A complete result
 * replaces the adapter's list and a load-more result is appended to it; either way, a page of at
 * least count items means more may exist. On failure the offset is rolled back, so it keeps
 * pointing at the last page that arrived.
 */
package com.calsavex.funmily.abs;

import android.content.Context;

import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.interfaces.LoadMoreable;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnLoadMoreListener;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

/**
 * A paged list task (request start/count): a pull reloads from 0, the end of the list loads the
 * next page and adds it; a short page means there is no more.
 */
public abstract class LoadMoreRefreshTask<T> extends ReFreshListTask<T> implements OnLoadMoreListener {

	/** The paging request, also for callers outside the task's package */
	public LoadMoreRequest request;

	protected LoadMoreable loadMoreable;

	/** Offset in use before a pull reload, restored if that reload fails; -1 when none */
	private int startBeforeRefresh = -1;

	public LoadMoreRefreshTask(LoadMoreRefreshable parent, LoadMoreRequest request) {
		this(parent, request, null);
	}

	public LoadMoreRefreshTask(LoadMoreRefreshable parent, LoadMoreRequest request,
			OnTaskCompleteListener<ArrayList<T>> listener) {
		super(parent, request, listener);
		this.request = request;
		this.loadMoreable = parent;
		// With a null parent, nothing calls onLoadMore and load-more state is never reported.
		if (parent != null) {
			parent.setOnLoadMoreListener(this);
		}
	}

	public LoadMoreRefreshTask(Context context, LoadMoreRequest request) {
		this(context, request, null);
	}

	public LoadMoreRefreshTask(Context context, LoadMoreRequest request, OnTaskCompleteListener<ArrayList<T>> listener) {
		super(context, request, listener);
		this.request = request;
	}

	@Override
	public void onHeaderRefresh(Refreshable refreshable) {
		// Kept so a failed reload does not lose the place reached so far; with count 20, after
		// three pages start is 40.
		startBeforeRefresh = request.start;
		request.start = 0;
		start(false);
	}

	@Override
	public void onLoadMore(LoadMoreable moreable) {
		// With count 20, start goes 0, 20, 40 as pages are requested.
		request.start += request.count;
		start(true);
	}

	@Override
	public void onTaskComplete(ArrayList<T> result) {
		// A finished reload no longer needs its rollback offset.
		startBeforeRefresh = -1;
		super.onTaskComplete(result);
		// Runs after super, so the has-more flag is set once the list is shown.
		setHasMore(result);
	}

	@Override
	public void onTaskLoadMoreComplete(ArrayList<T> result) {
		AdapterInterface<T> adapter = getAdapter();
		if (adapter != null && result != null) {
			adapter.addAll(result);
		}
		if (loadMoreable != null) {
			loadMoreable.loadMoreComplete();
		}
		setHasMore(result);
	}

	@Override
	public void onTaskFailed(String msg, int code) {
		// a failed pull reload keeps the shown list, so its offset is kept too
		if (startBeforeRefresh >= 0) {
			request.start = startBeforeRefresh;
			startBeforeRefresh = -1;
		// a failed page is asked for again at the next load-more
		} else if (request.start >= request.count) {
			// start 40 with count 20 fails: start goes back to 20, so the next onLoadMore asks for
			// 40 again; below count there is nothing to roll back.
			request.start -= request.count;
		}
		// Ends both the pull spinner and the load-more spinner.
		complete();
	}

	@Override
	protected void complete() {
		super.complete();
		if (loadMoreable != null) {
			loadMoreable.loadMoreComplete();
		}
	}

	private void setHasMore(ArrayList<T> result) {
		if (loadMoreable != null) {
			// With count 20, a page of 20 keeps load-more on, and 19 items or null turns it off; a
			// list that ends exactly on a page edge costs one extra request that comes back empty.
			loadMoreable.setHasMore(result != null && result.size() >= request.count);
		}
	}
}
