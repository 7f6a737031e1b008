/*
 * Puts an AutoFlingViewPager into the AbsPointViewPager base and keeps a reference to it with that
 * type.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 带向后向前点的viewPager带自动轮播
 */
public final class PointAutoFlingViewPager extends AbsPointViewPager {
    private AutoFlingViewPager viewPager;


    public PointAutoFlingViewPager(Context context) {
        super(context);
    }

    public PointAutoFlingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PointAutoFlingViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public ViewPager initViewPager() {
        // The pager is stored before being returned so getViewPager gives back the same object as
        // an AutoFlingViewPager; until this runs it returns null.
        viewPager = new AutoFlingViewPager(getContext());
        return viewPager;
    }

    @Override
    public AutoFlingViewPager getViewPager() {
        return viewPager;
    }
}
