/*
 * Asks for older items when the list is scrolled to the very top, and starts at the bottom, for
 * content that grows upward. onScroll calls onLoadMoreListener once the first child sits at the
 * top edge, only while hasMore is true and no load is running. isLoading stays set until
 * loadMoreComplete. An optional loading header is added in setAdapter and shown or hidden by
 * setHasMore, so setNeedHeadView(true) must come before setAdapter, and setAdapter before
 * setHasMore.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.obtazo.library.R;
import com.obtazo.library.interfaces.LoadMoreable;
import com.obtazo.library.listener.OnLoadMoreListener;
import com.obtazo.library.util.ViewUtil;

/**
 * 从头加载
 */
public final class TopLoadMoreOverScrollListView extends OverScrollListView implements LoadMoreable {

	private boolean hasMore;
	private View headView;
	private boolean isLoading;
	private boolean needHeadView;
	public OnLoadMoreListener onLoadMoreListener;

	public TopLoadMoreOverScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TopLoadMoreOverScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TopLoadMoreOverScrollListView(Context context) {
		super(context);
		init();
	}

	private void init() {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (needParentOnScrollListener && hasMore && !isLoading && onLoadMoreListener != null) {
			final int childCount = getChildCount();
			if(childCount>0){
				// Requires the top of the first row to be exactly at 0, i.e. fully scrolled up,
				// not merely the first row visible.
				if (firstVisibleItem == 0 && getChildAt(0).getTop()==0) {
					isLoading = true;
					onLoadMoreListener.onLoadMore(this);
				}
			}
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (needHeadView && headView == null) {
			headView = View.inflate(getContext(), R.layout.loadmore, null);
			addHeaderView(headView, null ,false);
		}
		super.setAdapter(adapter);
		 // Posted so the selection runs after the new adapter's rows are laid out, opening the
		 // list at its last item.
		 post(new Runnable() {
			 @Override
			 public void run() {
			 setSelection(getCount() - 1);
			 }
		 });
		
	}

	@Override
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
		if (needHeadView) {
			// Before the header is attached its height is unknown, so it is measured and that
			// height used; a negative top padding of the full height collapses it.
			if (headView.getLayoutParams() != null) {
				if (hasMore) {
					headView.setPadding(0, 0, 0, 0);
					headView.setVisibility(View.VISIBLE);
				} else {
					headView.setPadding(0, -headView.getHeight(), 0 ,0);
					headView.setVisibility(View.GONE);
				}
			} else {
				ViewUtil.measureViewHeight(headView);
				headView.setPadding(0, hasMore ? 0 : -headView.getMeasuredHeight(), 0, 0);
				headView.setVisibility(hasMore ? View.VISIBLE : View.GONE);
			}
			
		}
	}

	public boolean isHasMore() {
		return hasMore;
	}
	
	public void setNeedHeadView(boolean needHeadView) {
		this.needHeadView = needHeadView;
	}

	@Override
	public void loadMoreComplete() {
		isLoading = false;
	}

	@Override
	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}
}
