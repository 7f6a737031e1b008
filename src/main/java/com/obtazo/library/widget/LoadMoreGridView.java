/*
 * A GridView that asks for the next page when scrolling nears the end, and pauses or resumes its
 * adapter's image loading as the scroll state changes. setAdapter registers this view as its own
 * scroll listener, and setOnScrollListener only stores the caller's listener, so every scroll
 * callback is handled here first and then forwarded. Loading needs hasMore set true through
 * setHasMore. After onLoadMore fires, isLoading blocks further requests until loadMoreComplete is
 * called.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.obtazo.library.R;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.LoadMoreable;
import com.obtazo.library.listener.OnLoadMoreListener;

public final class LoadMoreGridView extends GridView implements AbsListView.OnScrollListener, LoadMoreable {

	public OnLoadMoreListener onLoadMoreListener;

	private OnScrollListener onScrollListener;

	private boolean isLoading;
	private boolean hasMore;

	/**
	 * On every data change this unlocks image loading for the rows now on screen, so new items get
	 * images without waiting for a scroll to end.
	 */
	private DataSetObserver observer = new DataSetObserver() {

		public void onChanged() {
			if (adapter != null) {
				adapter.unlockloadingImageThread(getFirstVisiblePosition(), getLastVisiblePosition());
			}
		}
	};
	private AbsAdapter<?> adapter;

	public LoadMoreGridView(Context context) {
		super(context);
		init();
	}

	public LoadMoreGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoadMoreGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Any ListAdapter is cast to AbsAdapter, so passing another adapter type throws
		// ClassCastException.
		setAdapter((AbsAdapter<?>) adapter);
	}

	public void setAdapter(AbsAdapter<?> adapter) {
		// The observer moves from the old adapter to the new one, so the old adapter stops
		// unlocking images for this view.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		this.adapter = adapter;
		super.setAdapter(adapter);
		// This view becomes its own scroll listener only here, so before any adapter is set, no
		// load or image-lock handling runs.
		super.setOnScrollListener(this);
	}

	@Override
	public AbsAdapter<?> getAdapter() {
		return (AbsAdapter<?>) super.getAdapter();
	}

	@Override
	public AdapterInterface<?> getAbsAdapter() {
		return adapter;
	}

	private void init() {
		setCacheColorHint(0);
		// Below API 19 the selector is replaced with a transparent one; on newer versions it is
		// drawn on top of the items instead.
		if (Build.VERSION.SDK_INT < 19) {
			setSelector(R.color.transparent);
		} else {
			setDrawSelectorOnTop(true);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (adapter != null) {
			// Fling and touch scroll both pause image loading. Idle resumes it for the visible
			// range only, such as positions 12 to 23.
			switch (scrollState) {
			case SCROLL_STATE_FLING:
				adapter.lockLoadingImageThreadWhenScrolling();
				break;
			case SCROLL_STATE_TOUCH_SCROLL:
				adapter.lockLoadingImageThreadWhenScrolling();
				break;
			case SCROLL_STATE_IDLE:
				adapter.unlockloadingImageThread(getFirstVisiblePosition(), getLastVisiblePosition());
				break;
			default:
				break;
			}
		}
		if (onScrollListener != null) {
			onScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (hasMore && !isLoading) {
			// A load starts when the last visible item is at most one from the end. With first 20,
			// visible 9 and total 30, 20+9+1=30 triggers, but a total of 31 does not. isLoading is
			// set before the call, so scrolls during the callback do not fire it again.
			if (onLoadMoreListener != null && firstVisibleItem + visibleItemCount + 1 >= totalItemCount) {
				isLoading = true;
				onLoadMoreListener.onLoadMore(this);
			}
		}
		if (onScrollListener != null) {
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener onScrollListener) {
		// The listener is stored rather than installed, so this view stays registered and forwards
		// each event.
		this.onScrollListener = onScrollListener;
	}

	@Override
	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	@Override
	public void loadMoreComplete() {
		// This must be called after each page finishes, or onLoadMore never fires again.
		isLoading = false;
	}

	@Override
	public void showProgress() {

	}

	@Override
	public void hideProgress() {

	}

	@Override
	public void setHasMore(boolean hasMore) {
		// hasMore starts false, so nothing is requested until this is called with true.
		this.hasMore = hasMore;
	}

}
