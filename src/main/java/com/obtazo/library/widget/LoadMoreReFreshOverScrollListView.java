/*
 * A pull-to-refresh list that also asks for the next page near the end, using a footer with a
 * progress bar and status text. init builds the footer from a layout and ViewDefaultSettingManager
 * defaults, then attaches it. Loading also needs the inherited needParentOnScrollListener flag.
 * setDividerHeight and setFooterHeight work together to offset the footer by the divider height.
 * setHasMore switches the footer between loading and no-more text.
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
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.listener.OnLoadMoreListener;
import com.obtazo.library.manager.ViewDefaultSettingManager;

public class LoadMoreReFreshOverScrollListView extends ReFreshOverScrollListView implements LoadMoreRefreshable {

	public OnLoadMoreListener onLoadMoreListener;
	private boolean isLoading;
	private boolean hasMore;
	/**
	 * Defaults to true, so loading first depends only on hasMore, the inherited flag and a
	 * listener.
	 */
	private boolean loadMoreable = true;
	private ViewGroup footView;
	private TextView textView;
	private ProgressBar progressBar;
	private View contentLay;
	private android.view.ViewGroup.LayoutParams params;

	public LoadMoreReFreshOverScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LoadMoreReFreshOverScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoadMoreReFreshOverScrollListView(Context context, int orientation) {
		super(context, orientation);
		init();
	}

	public LoadMoreReFreshOverScrollListView(Context context) {
		super(context);
		init();
	}

	private void init() {
		footView = (ViewGroup) View.inflate(getContext(), R.layout.loadmore, null);
		textView = (TextView) footView.findViewById(android.R.id.text1);
		progressBar = (ProgressBar) footView.findViewById(android.R.id.progress);
		contentLay = (View) footView.findViewById(R.id.contentLay);
		// A colour of 0 or a size of 0 or less leaves the layout values in place.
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
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		// needParentOnScrollListener is a superclass field. When it is false, no load is ever
		// requested from here.
		if (needParentOnScrollListener && loadMoreable && hasMore) {
			if (!isLoading && onLoadMoreListener != null) {
				// Example: first 30, visible 7 and total 38 give 30+7+1=38, so the load fires.
				// Setting isLoading first stops repeat calls until loadMoreComplete.
				if (firstVisibleItem + visibleItemCount + 1 >= totalItemCount) {
					isLoading = true;
					onLoadMoreListener.onLoadMore(this);
				}
			}
		}
	}

	@Override
	protected final boolean setFooterHeight(int y) {
		// contentLay and footView are null until init runs, so calls that arrive earlier only
		// return false.
		if (contentLay != null) {
			if (params == null) {
				params = contentLay.getLayoutParams();
			}
			// The first visible position is 0 exactly when the child count minus one equals the
			// last visible position. In that case, with items present, the offset is treated as 0.
			if (getAbsAdapter() != null && getAbsAdapter().getCount() > 0 && getChildCount() - 1 == getLastVisiblePosition()) {
				y = 0;
			}
			// The +1 sets a one-pixel minimum.
			y = y + 1;
			// A negative divider adds its size back. With offset 0 and divider -4, the height is
			// 1+4=5.
			if (getDividerHeight() < 0) {
				y -= getDividerHeight();
			}
			if (params.height != y) {
				params.height = y;
				contentLay.requestLayout();
			}
		}
		return false;

	}

	@Override
	public final void setDividerHeight(int height) {
		if (getDividerHeight() != height) {
			super.setDividerHeight(height);
			if (footView != null) {
				// The top padding is the negative of the divider height. A height of 10 gives -10,
				// which pulls the footer up over the divider, and -4 gives +4.
				footView.setPadding(0, -height, 0, 0);
			}
			// The footer is resized because its height depends on the divider height.
			setFooterHeight(0);
		}
	}

	public final void addViewAboveFooter(View view) {
		footView.addView(view);
		contentLay.bringToFront();
	}

	@Override
	public final void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	@Override
	public final void loadMoreComplete() {
		isLoading = false;
	}

	public final void hideLoadMore() {
		contentLay.setVisibility(View.GONE);
	}

	@Override
	public final void setHasMore(boolean hasMore) {
		// An unchanged value does nothing. A change re-shows the row after hideLoadMore and
		// prefers the configured loading text over the built-in one.
		if (this.hasMore != hasMore) {
			this.hasMore = hasMore;
			contentLay.setVisibility(View.VISIBLE);
			if (hasMore) {
				progressBar.setVisibility(View.VISIBLE);
				if (ViewDefaultSettingManager.loadmore_text_loading != null) {
					textView.setText(ViewDefaultSettingManager.loadmore_text_loading);
				} else {
					textView.setText("正在加载更多");
				}
			} else {
				progressBar.setVisibility(View.GONE);
				if (ViewDefaultSettingManager.loadmore_text_nomore != null) {
					textView.setText(ViewDefaultSettingManager.loadmore_text_nomore);
				} else {
					textView.setText("已无更多数据");
				}
			}
			// The text is re-shown only while loading is enabled, so a disabled footer stays
			// hidden.
			if (this.loadMoreable) {
				textView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Re-enabling shows the text only. The spinner waits for setHasMore to switch hasMore to true.
	 */
	public final void setLoadMoreable(boolean loadMoreable) {
		this.loadMoreable = loadMoreable;
		if (this.loadMoreable) {
			textView.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
			textView.setVisibility(View.GONE);
		}
	}

	public final boolean isHasMore() {
		return hasMore;
	}
}
