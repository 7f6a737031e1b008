package com.obtazo.library.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager that turns to its next page every duration ms between startAutoFling and
 * stopAutoFling; past the last page it goes back to the first only when alwayFling is set.
 */
public class AutoFlingViewPager extends ViewPager implements Runnable {
	private int duration = 3000;
	private boolean alwayFling = true;
	private boolean started;

	public AutoFlingViewPager(Context context) {
		super(context);
	}

	public AutoFlingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAlwayFling(boolean alwayFling) {
		this.alwayFling = alwayFling;
	}

	/**
	 * @param duration interval between two pages in ms
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void startAutoFling() {
		started = true;
		removeCallbacks(this);
		postDelayed(this, duration);
	}

	public void stopAutoFling() {
		started = false;
		removeCallbacks(this);
	}

	@Override
	public void run() {
		if (!started || getAdapter() == null || getAdapter().getCount() == 0) {
			return;
		}
		int next = getCurrentItem() + 1;
		if (next >= getAdapter().getCount()) {
			if (!alwayFling) {
				started = false;
				return;
			}
			next = 0;
		}
		setCurrentItem(next, true);
		postDelayed(this, duration);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(this);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (started) {
			startAutoFling();
		}
	}
}
