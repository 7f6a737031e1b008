/*
 * Supplies a FixSpeedViewPager as the pager for the AbsPointViewPager base, building a new one on
 * each call of initViewPager.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 带向后向前点的viewPager
 */
public final class PointViewPager extends AbsPointViewPager {


    public PointViewPager(Context context) {
        super(context);
    }

    public PointViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PointViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public ViewPager initViewPager() {
        return new FixSpeedViewPager(getContext());
    }
}
