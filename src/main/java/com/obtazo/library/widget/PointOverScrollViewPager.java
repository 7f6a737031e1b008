/*
 * Supplies an OverScrollViewPager as the pager for the AbsPointViewPager base; initViewPager
 * builds a new one on each call and keeps no reference here.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 带向后向前点的viewPager带弹跳效果
 */
public final class PointOverScrollViewPager extends AbsPointViewPager {


    public PointOverScrollViewPager(Context context) {
        super(context);
    }

    public PointOverScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PointOverScrollViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public ViewPager initViewPager() {
        return new OverScrollViewPager(getContext());
    }
}
