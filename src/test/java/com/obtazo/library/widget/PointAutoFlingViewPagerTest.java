/*
 * Checks that PointAutoFlingViewPager's PointLay tracks its inner pager. The dot count follows the
 * adapter after notifyDataSetChanged, and exactly one dot is selected for the current page. Auto
 * fling moves one page per setDuration interval and wraps to the first page, and with
 * setAlwayFling(false) it stops on the last. Time is advanced with ShadowLooper.idleMainLooper, so
 * no real waiting happens.
 */
package com.obtazo.library.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.library.abs.AbsPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PointAutoFlingViewPagerTest {

	/**
	 * The count can be changed after setAdapter, and each page is a plain View that the adapter
	 * adds to and removes from the container itself.
	 */
	static class PageAdapter extends AbsPagerAdapter {
		int count;

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = new View(container.getContext());
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Returns -1 when no dot is selected and fails at once when a second one is.
	 */
	private static int selectedPoint(PointLay points) {
		int selected = -1;
		for (int i = 0; i < points.getChildCount(); i++) {
			if (points.getChildAt(i).isSelected()) {
				assertEquals("one point selected", -1, selected);
				selected = i;
			}
		}
		return selected;
	}

	@Test
	public void pointsFollowThePage() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		PointAutoFlingViewPager pager = new PointAutoFlingViewPager(activity);
		activity.setContentView(pager);
		PageAdapter adapter = new PageAdapter();
		pager.setAdapter(adapter);
		assertEquals(0, pager.getPointLay().getChildCount());

		// pages arrive after setAdapter, as the banner list does
		adapter.count = 3;
		adapter.notifyDataSetChanged();
		ShadowLooper.idleMainLooper();
		assertEquals(3, pager.getPointLay().getChildCount());
		assertEquals(0, selectedPoint(pager.getPointLay()));

		// Without smooth scrolling the page changes at once, so the dots can be checked with no
		// idling.
		pager.getViewPager().setCurrentItem(2, false);
		assertEquals(2, selectedPoint(pager.getPointLay()));

		// auto fling wraps from the last page to the first, and the points go with it
		pager.getViewPager().setDuration(1000);
		pager.getViewPager().startAutoFling();
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(0, pager.getViewPager().getCurrentItem());
		assertEquals(0, selectedPoint(pager.getPointLay()));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(1, selectedPoint(pager.getPointLay()));

		// without alwayFling it stops at the last page
		pager.getViewPager().setAlwayFling(false);
		// 3000 ms would be three steps, but from page 1 it reaches page 2 and goes no further.
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		assertEquals(2, pager.getViewPager().getCurrentItem());
		assertEquals(2, selectedPoint(pager.getPointLay()));
		assertEquals(View.VISIBLE, pager.getPointLay().getVisibility());
	}
}
