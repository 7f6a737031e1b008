package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.listener.OnLoadMoreListener;

/**
 * Pull-to-refresh wrapper around its own LoadMoreGridView, which loads more near its end.
 */
public class ReFreshGridView extends ReFreshOverScrollView implements LoadMoreRefreshable {
	private LoadMoreGridView gridView;

	public ReFreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ReFreshGridView(Context context) {
		super(context);
		init();
	}

	private void init() {
		gridView = new LoadMoreGridView(getContext());
		setContentView(gridView);
	}

	public GridView getGridView() {
		return gridView;
	}

	public void setAdapter(AbsAdapter<?> adapter) {
		gridView.setAdapter(adapter);
	}

	@Override
	public AdapterInterface<?> getAbsAdapter() {
		return gridView.getAbsAdapter();
	}

	@Override
	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		gridView.setOnLoadMoreListener(onLoadMoreListener);
	}

	@Override
	public void loadMoreComplete() {
		gridView.loadMoreComplete();
	}

	@Override
	public void setHasMore(boolean hasMore) {
		gridView.setHasMore(hasMore);
	}
}
