package com.obtazo.library.widget.refresh;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obtazo.library.R;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnRefreshListener;
import com.obtazo.library.manager.ViewDefaultSettingManager;
import com.obtazo.library.util.ViewUtil;

/**
 * Pull-to-refresh header row of the ReFresh*ListViews: the list hands it its pull distance, the
 * row grows with it and arms a refresh once pulled past the header's own height.
 */
public class DefaultReFreshHeadView extends FrameLayout {
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private final Refreshable refreshable;
	private final ImageView mHeaderImageView;
	private final ProgressBar mHeaderProgressBar;
	private final RotateAnimation mFlipAnimation;
	private final RotateAnimation mReverseFlipAnimation;
	private final int mHeaderViewHeight;
	private OnRefreshListener mOnRefreshListener;
	private int mHeaderState = PULL_TO_REFRESH;
	private boolean isRefreshable = true;
	private int dividerHeight;
	// last pull distance the list reported
	private int pullHeight;

	public <T extends AbsListView & Refreshable> DefaultReFreshHeadView(T listView) {
		super(listView.getContext());
		this.refreshable = listView;
		View.inflate(getContext(), R.layout.widget_refresh_header, this);
		View content = getChildAt(0);
		((LayoutParams) content.getLayoutParams()).gravity = Gravity.BOTTOM;
		mHeaderImageView = (ImageView) content.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgressBar = (ProgressBar) content.findViewById(R.id.pull_to_refresh_progress);
		if (ViewDefaultSettingManager.refresh_icon_res != 0) {
			mHeaderImageView.setImageResource(ViewDefaultSettingManager.refresh_icon_res);
		}
		ViewUtil.measureViewHeight(content);
		mHeaderViewHeight = content.getMeasuredHeight();

		mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);
		mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		applyHeight();
	}

	/**
	 * Takes the list's pull distance; returns false when refreshing is off, so the list moves
	 * itself instead.
	 */
	public boolean setHeaderHeight(int height) {
		pullHeight = height;
		applyHeight();
		return isRefreshable || mHeaderState == REFRESHING;
	}

	// While refreshing the row stays at least the header's height.
	private void applyHeight() {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null) {
			return;
		}
		int height = isRefreshable || mHeaderState == REFRESHING ? pullHeight : 0;
		if (mHeaderState == REFRESHING && height < mHeaderViewHeight) {
			height = mHeaderViewHeight;
		}
		// the divider drawn below the row is part of the pulled distance
		height = Math.max(height - dividerHeight, 0);
		if (params.height != height) {
			params.height = height;
			requestLayout();
		}
	}

	public void setDividerHeight(int dividerHeight) {
		this.dividerHeight = Math.max(dividerHeight, 0);
		applyHeight();
	}

	public void onMotionMove() {
		if (!isRefreshable || mHeaderState == REFRESHING) {
			return;
		}
		if (pullHeight >= mHeaderViewHeight) {
			if (mHeaderState == PULL_TO_REFRESH) {
				mHeaderImageView.startAnimation(mFlipAnimation);
				mHeaderState = RELEASE_TO_REFRESH;
			}
		} else if (mHeaderState == RELEASE_TO_REFRESH) {
			mHeaderImageView.startAnimation(mReverseFlipAnimation);
			mHeaderState = PULL_TO_REFRESH;
		}
	}

	public int getHeaderViewHeight() {
		return mHeaderViewHeight;
	}

	/**
	 * Called on release: starts the refresh when armed and a listener is set. Returns whether the
	 * header is refreshing, so the list keeps it open.
	 */
	public boolean headerRefreshing() {
		if (mHeaderState == RELEASE_TO_REFRESH && mOnRefreshListener != null) {
			startRefreshing();
			return true;
		}
		return mHeaderState == REFRESHING;
	}

	private void startRefreshing() {
		mHeaderState = REFRESHING;
		mHeaderImageView.clearAnimation();
		mHeaderImageView.setVisibility(View.INVISIBLE);
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		applyHeight();
		mOnRefreshListener.onHeaderRefresh(refreshable);
	}

	/**
	 * Opens the header and calls the listener, as a pull would.
	 */
	public void refresh() {
		if (mHeaderState != REFRESHING && mOnRefreshListener != null) {
			startRefreshing();
		}
	}

	public boolean refreshComplete() {
		if (mHeaderState != REFRESHING) {
			return false;
		}
		mHeaderState = PULL_TO_REFRESH;
		mHeaderImageView.setVisibility(View.VISIBLE);
		mHeaderProgressBar.setVisibility(View.INVISIBLE);
		applyHeight();
		return true;
	}

	public void setRefreshable(boolean refreshable) {
		this.isRefreshable = refreshable;
		applyHeight();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.mOnRefreshListener = listener;
	}

	public void setRefreshIcon(int resId) {
		mHeaderImageView.setImageResource(resId);
	}
}
