package com.obtazo.library.widget;

import android.content.Context;
import android.widget.Scroller;

/**
 * Scroller that runs every page scroll of FixSpeedViewPager in mDuration ms.
 */
public class FixedSpeedScroller extends Scroller {
	public int mDuration = 400;

	public FixedSpeedScroller(Context context) {
		super(context);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, mDuration > 0 ? mDuration : duration);
	}
}
