/*
 * Adds a pull-to-refresh header and a load-more trigger to the over-scrolling list. The header is
 * inflated into the frame and moved up by its own height, out of view. While dragging, an
 * over-scroll of at least the header's height flips the arrow and moves the state from PULL to
 * RELEASE, and pulling back flips it again. Releasing in RELEASE with a refresh listener set
 * starts refreshing: the spinner shows, the listener runs, and top padding grows by the header
 * height until refreshComplete takes it back. Load-more fires once at the bottom while hasMore is
 * set, and loadMoreComplete allows the next one.
 */
package com.obtazo.library.widget.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obtazo.library.R;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.listener.OnLoadMoreListener;
import com.obtazo.library.listener.OnRefreshListener;
import com.obtazo.library.manager.ViewDefaultSettingManager;
import com.obtazo.library.util.ViewUtil;

public class RefreshRecyclerView extends OverScrollRecyclerView implements LoadMoreRefreshable {
	protected View mHeaderView;

	private ImageView mHeaderImageView;
	private ProgressBar mHeaderProgressBar;

	private int mHeaderViewHeight;

	protected RotateAnimation mFlipAnimation;
	protected RotateAnimation mReverseFlipAnimation;

	/**
	 * Moves from PULL to RELEASE to REFRESHING and back to PULL.
	 */
	protected int mHeaderState = PULL_REFRESH_STATE_PULL;

	private static final int PULL_REFRESH_STATE_PULL = 2;

	private static final int PULL_REFRESH_STATE_RELEASE = 3;

	private static final int PULL_REFRESH_STATE_REFRESHING = 4;

	/**
	 * hasMore starts false, so load-more is off until setHasMore(true), and isLoading blocks
	 * repeats until loadMoreComplete.
	 */
	private boolean isLoading, hasMore;

	private OnLoadMoreListener onLoadMoreListener;

	public RefreshRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RefreshRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Added alongside the parent's own listener on the same RecyclerView.
	 */
	private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

		@Override
		public void onScrolled(RecyclerView view, int dx, int dy) {
			// onScrolled runs on every scroll step, so the isLoading flag limits this to one call
			// per load.
			if (hasMore && !isLoading) {
				if (onLoadMoreListener != null && isAtBottom()) {
					isLoading = true;
					onLoadMoreListener.onLoadMore(RefreshRecyclerView.this);
				}
			}
		}

		@Override
		public void onScrollStateChanged(RecyclerView view, int scrollState) {
		}

	};

	public RefreshRecyclerView(Context context) {
		super(context);
		init();
	}

	private OnRefreshListener mOnRefreshListener;

	@SuppressWarnings("deprecation")
	private void init() {
		// A 180 degree turn about the centre in 250 ms, and fillAfter keeps the arrow turned
		// afterwards.
		mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);

		mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);

		recyclerView.addOnScrollListener(onScrollListener);
		// Inflating with this frame as parent adds the header after the list, so it is drawn above
		// it.
		inflate(getContext(), R.layout.widget_refresh_header, this);
		mHeaderView = findViewById(R.id.pull_to_refresh_header_parent);
		mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);

		// Measured at once so its height is known before layout.
		ViewUtil.measureViewHeight(mHeaderView);
		mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		mHeaderView.setTranslationY(-mHeaderViewHeight);
		if (ViewDefaultSettingManager.refresh_icon_res != 0) mHeaderImageView.setImageResource(ViewDefaultSettingManager.refresh_icon_res);
	}

	@Override
	protected void onMotionMove() {
		if (refreshable) {
			headerPrepareToRefresh();
		}
	}

	/**
	 * Calls the listener without touching the header state or the padding.
	 */
	public final void refresh() {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onHeaderRefresh(this);
		}
	}

	@Override
	protected void onMotionUp(int scrollY) {
		if (scrollY != 0) {
			// headerRefreshing runs, and fires the listener, only when the first two conditions
			// hold.
			if (refreshable && scrollY < 0 && headerRefreshing()) {
				// Extra padding shifts the content down by the header height, so the scroll starts
				// that much closer to 0: scrollY -150 with a 100 px header animates from -50 to 0.
				setPadding(getPaddingLeft(), getPaddingTop() + mHeaderViewHeight, getPaddingRight(), getPaddingBottom());
				mScroller.startScroll(0, scrollY + mHeaderViewHeight, 0, -scrollY - mHeaderViewHeight, 400);
			} else {
				mScroller.startScroll(0, scrollY, 0, -scrollY, 400);
			}
			invalidate();
		}
	}

	private void headerPrepareToRefresh() {
		if (mHeaderView == null) return;
		// True once pulled at least the header's height: a 100 px header and scroll -120 switch to
		// RELEASE.
		if (getScrollY() <= -mHeaderViewHeight) {
			if (mHeaderState == PULL_REFRESH_STATE_PULL) {
				mHeaderImageView.startAnimation(mFlipAnimation);
				mHeaderState = PULL_REFRESH_STATE_RELEASE;
			}
		} else {
			if (mHeaderState == PULL_REFRESH_STATE_RELEASE) {
				mHeaderImageView.startAnimation(mReverseFlipAnimation);
				mHeaderState = PULL_REFRESH_STATE_PULL;
			}
		}
	}

	private boolean headerRefreshing() {
		// It needs the RELEASE state and a listener; otherwise release is a plain spring-back.
		if (mHeaderView != null && mHeaderState == PULL_REFRESH_STATE_RELEASE && mOnRefreshListener != null) {
			mHeaderState = PULL_REFRESH_STATE_REFRESHING;
			mHeaderImageView.clearAnimation();
			mHeaderImageView.setVisibility(View.INVISIBLE);
			mHeaderProgressBar.setVisibility(View.VISIBLE);
			mOnRefreshListener.onHeaderRefresh(this);
			return true;
		}
		return false;
	}

	private boolean onHeaderRefreshComplete() {
		// Returns false when no refresh is running, so repeated calls do nothing.
		if (mHeaderState != PULL_REFRESH_STATE_REFRESHING) {
			return false;
		}
		setPadding(getPaddingLeft(), getPaddingTop() - mHeaderViewHeight, getPaddingRight(), getPaddingBottom());
		mHeaderImageView.setVisibility(View.VISIBLE);
		mHeaderProgressBar.setVisibility(View.INVISIBLE);
		mHeaderState = PULL_REFRESH_STATE_PULL;
		// The padding was just removed, so the scroll starts one header height up and glides back
		// to 0.
		mScroller.startScroll(0, -mHeaderViewHeight, 0, mHeaderViewHeight, 400);
		invalidate();
		return true;
	}

	@Override
	public boolean refreshComplete() {
		return onHeaderRefreshComplete();
	}

	@Override
	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	@Override
	public void setRefreshIcon(int res) {
		mHeaderImageView.setImageResource(res);
	}

	@Override
	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	@Override
	public void loadMoreComplete() {
		isLoading = false;
	}

	@Override
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	private boolean refreshable = true;

	@Override
	public void setRefreshable(boolean refreshable) {
		// Only a change acts; a hidden header also stops onMotionMove from flipping the arrow.
		if (this.refreshable != refreshable) {
			this.refreshable = refreshable;
			if (this.refreshable) {
				mHeaderView.setVisibility(View.VISIBLE);
			} else {
				mHeaderView.setVisibility(View.GONE);
			}
		}
	}
}
