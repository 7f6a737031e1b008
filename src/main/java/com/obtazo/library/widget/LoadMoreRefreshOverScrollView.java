/*
 * A refresh-capable overscroll container with a pull-up footer that asks for more content when it
 * is released far enough. The footer reuses the refresh header layout with its arrow turned
 * around. setTotalHeight adds the footer once and anchors the inner list or scroll view above it.
 * onActionMove flips the footer arrow as the pull crosses the footer height. onActionUp starts
 * loading and shifts the padding, and loadMoreComplete undoes that shift and scrolls back. Footer
 * and header are kept apart: each hides while the other is loading.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obtazo.library.R;
import com.obtazo.library.interfaces.LoadMoreable;
import com.obtazo.library.listener.OnLoadMoreListener;
import com.obtazo.library.util.ViewUtil;

import java.util.Random;

public class LoadMoreRefreshOverScrollView extends ReFreshOverScrollView implements LoadMoreable {

	private OnLoadMoreListener onLoadMoreListener;

	/**
	 * 0 until the footer is measured and added, so it also marks that setTotalHeight has not yet
	 * added the footer.
	 */
	private int mFooterViewHeight;
	private ImageView mFooterImageView;
	private ProgressBar mFooterProgressBar;
	private View mFooterView;
	// 2: pull to load, 3: release to load, 4: loading
	private int mFooterState = 2;

	public LoadMoreRefreshOverScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoadMoreRefreshOverScrollView(Context context) {
		super(context);
		init();
	}

	private void init() {
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.widget_refresh_header, this, false);
		mFooterImageView = (ImageView) mFooterView.findViewById(R.id.pull_to_refresh_image);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.pull_to_refresh_progress);
		// A 180-degree rotation makes the arrow point the opposite way from the header's.
		mFooterImageView.setRotation(180);
		// The id lets RelativeLayout.ABOVE refer to the footer in setTotalHeight.
		mFooterView.setId(new Random().nextInt());
	}

	@Override
	protected void setTotalHeight() {
		super.setTotalHeight();
		// Runs only once, because addFooterView makes mFooterViewHeight non-zero. The bottom
		// padding is reduced by the footer height.
		if (mFooterViewHeight == 0) {
			addFooterView();
			setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() - mFooterViewHeight);
			View mInnerView;
			if (listView != null) {
				mInnerView = listView;
			} else if (scrollView != null) {
				mInnerView = scrollView;
			} else {
				// With neither inner view present, the footer stays added but nothing is anchored
				// above it.
				return;
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mInnerView.getLayoutParams();
			params.addRule(RelativeLayout.ABOVE, mFooterView.getId());
			mInnerView.requestLayout();
		}
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
		// While loading, the footer is fully shown. Otherwise its bottom padding shrinks as the
		// scroll grows: with a height of 60, y=0 gives 60, y=20 gives 40, and y=60 gives 0.
		if (mFooterState == 4) {
			mFooterView.setPadding(0, 0, 0, 0);
		} else {
			mFooterView.setPadding(0, 0, 0, mFooterViewHeight - y);
		}
	}

	private void addFooterView() {
		ViewUtil.measureViewHeight(mFooterView);
		mFooterViewHeight = mFooterView.getMeasuredHeight();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mFooterViewHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(mFooterView, 1, params);
		// Top padding equal to the footer's own height pushes its contents out of view until
		// scrollTo sets the padding.
		mFooterView.setPadding(0, mFooterViewHeight, 0, 0);
	}

	@Override
	protected void onActionMove() {
		if (mFooterView != null) {
			// The footer shows and tracks the pull unless the header is in its state 4. While the
			// footer is loading, the header is hidden and the parent's move handling is skipped.
			if (mHeaderState != 4) {
				mFooterView.setVisibility(View.VISIBLE);
				// 上提加载更多
				footerPrepareToLoadMore();
			} else {
				mFooterView.setVisibility(View.INVISIBLE);
			}
		}

		if (mFooterState == 4) {
			mHeaderView.setVisibility(View.INVISIBLE);
		} else {
			mHeaderView.setVisibility(View.VISIBLE);
			super.onActionMove();
		}

	}

	@Override
	protected void onActionUp() {
		if (scrollY == 0) {
			return;
		}

		// Negative scrolls are pull-downs and go to the parent's refresh handling.
		if (scrollY <= 0) {
			super.onActionUp();
			return;
		}
		// 上提加载更多
		if (footerRefreshing()) {
			// Padding moves up by one footer height to keep the footer in view while loading. The
			// scroll then runs from scrollY minus the height back to 0: with scrollY 90 and height
			// 60, it starts at 30, moves -30 and ends at 0, over 400 ms.
			setPadding(getPaddingLeft(), getPaddingTop() - mFooterViewHeight, getPaddingRight(), getPaddingBottom() + mFooterViewHeight);
			mScroller.startScroll(0, (int) scrollY - mFooterViewHeight, 0, mFooterViewHeight + (int) (-scrollY), 400);
			invalidate();
			scrollY = 0;
			return;
		}
		// A release before the threshold, or with no listener, is handled by the parent.
		super.onActionUp();
	}

	/**
	 * 表示 ready-pull-up
	 */
	private void footerPrepareToLoadMore() {
		if (mFooterView == null) {
			return;
		}

		// Crossing the footer height flips the arrow and moves state 2 to 3. Dropping back below
		// it reverses the arrow and returns to 2. Repeated moves on the same side do nothing.
		if (getScrollY() >= mFooterViewHeight) {
			if (mFooterState == 2) {
				mFooterImageView.startAnimation(mFlipAnimation);
				mFooterState = 3;
			}
		} else if (mFooterState == 3) {
			mFooterImageView.startAnimation(mReverseFlipAnimation);
			mFooterState = 2;
		}

	}

	/**
	 * 开始刷新，隐藏相关提示信息 表示 ready-pull-end
	 */
	private boolean footerRefreshing() {
		// A load starts only from the release-ready state and only with a listener. State 4 and
		// the spinner are set before the listener runs.
		if (mFooterView == null || mFooterState != 3 || onLoadMoreListener == null) {
			return false;
		}
		mFooterState = 4;
		mFooterImageView.clearAnimation();
		mFooterImageView.setVisibility(View.INVISIBLE);
		mFooterProgressBar.setVisibility(View.VISIBLE);

		onLoadMoreListener.onLoadMore(LoadMoreRefreshOverScrollView.this);
		return true;
	}

	private boolean onFooterRefreshComplete() {
		// Outside state 4 nothing happens, so the padding shift is undone only once per load.
		if (mFooterState != 4) {
			return false;
		}
		// This reverses the padding shift made on release. It then scrolls from one footer height
		// to 0 over 400 ms.
		setPadding(getPaddingLeft(), getPaddingTop() + mFooterViewHeight, getPaddingRight(), getPaddingBottom() - mFooterViewHeight);

		mFooterImageView.setVisibility(View.VISIBLE);
		mFooterProgressBar.setVisibility(View.INVISIBLE);
		mFooterState = 2;
		if (mScroller != null) {
			mScroller.startScroll(0, mFooterViewHeight, 0, -mFooterViewHeight, 400);
		}
		invalidate();
		return true;
	}

	@Override
	public void setHasMore(boolean hasMore) {

	}

	@Override
	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	@Override
	public void loadMoreComplete() {
		// The result is ignored, so a call while no load is running does nothing.
		onFooterRefreshComplete();
	}

}
