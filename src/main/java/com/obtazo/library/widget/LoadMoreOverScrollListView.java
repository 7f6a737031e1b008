/*
 * A list with a footer row that holds a progress bar and status text. It asks for the next page
 * once the user scrolls close to the end. init inflates the footer, takes text colour, size and
 * no-more text from ViewDefaultSettingManager, attaches the footer, then sets the content row to
 * its smallest height. setHasMore switches the footer text and spinner between loading and
 * no-more, and setLoadMoreable can silence loading and hide the footer text. The setFooterHeight
 * override turns the offset it is given into the row's height.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtazo.library.R;
import com.obtazo.library.interfaces.LoadMoreable;
import com.obtazo.library.listener.OnLoadMoreListener;
import com.obtazo.library.manager.ViewDefaultSettingManager;

public class LoadMoreOverScrollListView extends OverScrollListView implements LoadMoreable {

	public OnLoadMoreListener onLoadMoreListener;
	private boolean isLoading;
	private boolean hasMore;
	/**
	 * True by default, so hasMore and a listener are the only gates at first.
	 */
	private boolean loadMoreable = true;
	private ViewGroup footView;
	private TextView textView;
	private ProgressBar progressBar;
	private View contentLay;
	private android.view.ViewGroup.LayoutParams params;

	public LoadMoreOverScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LoadMoreOverScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoadMoreOverScrollListView(Context context, int orientation) {
		super(context, orientation);
		init();
	}

	public LoadMoreOverScrollListView(Context context) {
		super(context);
		init();
	}

	private void init() {
		footView = (ViewGroup) View.inflate(getContext(), R.layout.loadmore, null);
		textView = (TextView) footView.findViewById(android.R.id.text1);
		progressBar = (ProgressBar) footView.findViewById(android.R.id.progress);
		contentLay = (View) footView.findViewById(R.id.contentLay);
		// Colour 0 and sizes of 0 or less mean no override, so the layout's values remain.
		if (ViewDefaultSettingManager.loadmore_text_nomore != null) {
			textView.setText(ViewDefaultSettingManager.loadmore_text_nomore);
		}
		if (ViewDefaultSettingManager.loadmore_text_color != 0) {
			textView.setTextColor(ViewDefaultSettingManager.loadmore_text_color);
		}
		if (ViewDefaultSettingManager.loadmore_text_size > 0) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewDefaultSettingManager.loadmore_text_size);
		}
		addFooterView(footView);
		setFooterHeight(0);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Parent scroll handling runs before the load check.
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		if (hasMore && loadMoreable) {
			if (!isLoading && onLoadMoreListener != null) {
				// With first 15, visible 6 and total 22, 15+6+1=22 reaches the total and starts a
				// load. isLoading then blocks repeats until loadMoreComplete.
				if (firstVisibleItem + visibleItemCount + 1 >= totalItemCount) {
					isLoading = true;
					onLoadMoreListener.onLoadMore(this);
				}
			}
		}
	}

	@Override
	protected boolean setFooterHeight(int y) {
		if (params == null) {
			params = contentLay.getLayoutParams();
		}
		// Because the last visible position equals the first plus the child count minus one, this
		// is true only when the list shows position 0. There, with a non-empty adapter, the offset
		// is dropped.
		if (getAbsAdapter() != null && getAbsAdapter().getCount() > 0 && getChildCount() - 1 == getLastVisiblePosition()) {
			y = 0;
		}
		// The row is never under one pixel: offset 0 gives 1, and offset 25 gives 26.
		y = y + 1;

		// Skips requestLayout when the height is unchanged.
		if (params.height != y) {
			params.height = y;
			contentLay.requestLayout();
		}
		return false;

	}

	public void addViewAboveFooter(View view) {
		footView.addView(view);
		// Moving contentLay to the end of the footer's children places the new view ahead of it.
		contentLay.bringToFront();
	}

	@Override
	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	@Override
	public void loadMoreComplete() {
		isLoading = false;
	}

	public void hideLoadMore() {
		contentLay.setVisibility(View.GONE);
	}

	@Override
	public void setHasMore(boolean hasMore) {
		// An unchanged value returns early and keeps the current text. A real change re-shows the
		// row even after hideLoadMore.
		if (this.hasMore != hasMore) {
			this.hasMore = hasMore;
			contentLay.setVisibility(View.VISIBLE);
			if (hasMore) {
				progressBar.setVisibility(View.VISIBLE);
				textView.setText("正在加载更多");
			} else {
				progressBar.setVisibility(View.GONE);
				if (ViewDefaultSettingManager.loadmore_text_nomore != null) {
					textView.setText(ViewDefaultSettingManager.loadmore_text_nomore);
				} else {
					textView.setText("已无更多数据");
				}
			}
		}
	}

	/**
	 * Enabling shows the text only. The spinner comes back only when setHasMore switches hasMore
	 * to true.
	 */
	public void setLoadMoreable(boolean loadMoreable) {
		this.loadMoreable = loadMoreable;
		if (this.loadMoreable) {
			textView.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
			textView.setVisibility(View.GONE);
		}
	}

	public boolean isHasMore() {
		return hasMore;
	}
}
