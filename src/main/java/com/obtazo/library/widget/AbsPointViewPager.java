/*
 * Puts a subclass-made ViewPager in a FrameLayout and overlays a row of points along the bottom, 8
 * dp wide and 8 dp above the edge. The adapter passed to setAdapter is observed, so the point
 * count tracks data changes. Page selection moves the current point by modulo, so a looping
 * adapter's many virtual pages map onto its real ones. Subclasses supply the pager in
 * initViewPager, which runs during construction.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obtazo.library.abs.AbsPagerAdapter;
import com.obtazo.library.util.DipUtil;

/**
 * A ViewPager (made by initViewPager) with a PointLay of one point per page at its bottom; the
 * selected point follows the page.
 */
public abstract class AbsPointViewPager extends FrameLayout {
	private ViewPager viewPager;
	private PointLay pointLay;
	private PagerAdapter adapter;

	/**
	 * Shared with whichever adapter is current; each change notification recounts the points and
	 * re-selects the current one.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			updatePoints();
		}
	};

	public AbsPointViewPager(Context context) {
		super(context);
		init();
	}

	public AbsPointViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AbsPointViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Runs from every constructor, before any subclass field initializer, so initViewPager cannot
	 * rely on subclass fields.
	 */
	private void init() {
		viewPager = initViewPager();
		addView(viewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		pointLay = new PointLay(getContext());
		pointLay.setPointWidth(DipUtil.getIntDip(8));
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM);
		params.bottomMargin = DipUtil.getIntDip(8);
		addView(pointLay, params);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				int count = pointLay.getCount();
				if (count > 0) {
					// The modulo maps a looping adapter's virtual position to a point; for
					// example, position 7 with 3 points selects point 1.
					pointLay.setCurrentIndex(position % count);
				}
			}
		});
	}

	public abstract ViewPager initViewPager();

	public ViewPager getViewPager() {
		return viewPager;
	}

	public PointLay getPointLay() {
		return pointLay;
	}

	public void setAdapter(PagerAdapter adapter) {
		// The observer is taken off the old adapter through the same method pair it was registered
		// with, so the old adapter no longer triggers updatePoints.
		if (this.adapter instanceof AbsPagerAdapter) {
			((AbsPagerAdapter) this.adapter).unregisterObserver(observer);
		} else if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		getViewPager().setAdapter(adapter);
		if (adapter instanceof AbsPagerAdapter) {
			((AbsPagerAdapter) adapter).registerObserver(observer);
		} else if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// Syncs the points right away for the new adapter; later data changes arrive through the
		// observer.
		updatePoints();
	}

	// One point per real page; a looping AbsPagerAdapter reports them by getRealCount.
	private void updatePoints() {
		// Without an adapter the count stays 0, and no current point is set.
		int count = 0;
		if (adapter instanceof AbsPagerAdapter) {
			count = ((AbsPagerAdapter) adapter).getRealCount();
		} else if (adapter != null) {
			count = adapter.getCount();
		}
		pointLay.setCount(count);
		if (count > 0) {
			// Keeps the selected point on the current page after a count change, using the same
			// modulo as onPageSelected.
			pointLay.setCurrentIndex(getViewPager().getCurrentItem() % count);
		}
	}
}
