/*
 * Exercises the main screen's video tab in one test. A sight is recorded through a plain activity
 * before MainActivity exists, so the tab's first page loads it at once. The test checks the tab
 * titles, reaches that page's list through the ViewPager's adapter, and starts playback. Switching
 * to another tab must then bring the play button back. Finally the title's shoot and call buttons
 * must each start their screens.
 */
package com.calsavex.funmily.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.MainActivity;
import com.calsavex.funmily.activity.SightActivity;
import com.calsavex.funmily.activity.call.VideoCallActivity;
import com.calsavex.funmily.util.LocalVideos;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen's video tab: pages of the phone's videos, shoot and call buttons; leaving the tab stops playback. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideoFragmentTest {

	/**
	 * A fresh server and box are created for this test instance and stopped after it.
	 */
	private final JobWorld world = JobWorld.start();

	@After
	public void stop() {
		world.stop();
	}

	@Test
	public void pagesButtonsAndStopOnLeaving() throws Exception {
		world.signIn("13800000001", "abc123");
		LocalVideos.setUpCamera();
		// A throwaway activity serves as the context for recording, so the sight exists before
		// MainActivity loads its pages.
		Activity phone = Robolectric.buildActivity(Activity.class).setup().get();
		LocalVideos.recordSight(phone, 3);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LocalVideos.animation();
		main.findViewById(R.id.tab2).performClick();
		TabLayout tabs = (TabLayout) main.findViewById(android.R.id.tabs);
		assertEquals(5, tabs.getTabCount());
		assertEquals("演唱汇", tabs.getTabAt(2).getText().toString());
		FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.video_view_pager)).getAdapter();
		// `getItem(0)` gives the first page's fragment, and the sight list is read from that
		// fragment's view.
		ListView sights = (ListView) pages.getItem(0).getView().findViewById(R.id.lv);
		assertTrue(Looping.until(() -> sights.getChildCount() == 1, 5000));
		View play = sights.getChildAt(0).findViewById(R.id.iv_start);
		play.performClick();
		// The play button hides itself while a sight is playing.
		assertEquals(View.INVISIBLE, play.getVisibility());
		main.findViewById(R.id.tab1).performClick();
		assertEquals(View.VISIBLE, play.getVisibility()); // stopped through VideoStoppableFragment

		// The test goes back to the video tab so that its title buttons are on screen.
		main.findViewById(R.id.tab2).performClick();
		main.findViewById(R.id.tv_title_shooting_video).performClick();
		assertEquals(SightActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		LocalVideos.animation();
		main.findViewById(R.id.tv_title_video_call).performClick();
		assertEquals(VideoCallActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
