/*
 * Tests the server-given splash over two app starts. The first start goes straight to the main
 * screen and stores the server's splash in the local database. The second start opens the splash
 * screen, whose pager flips to its second page on its own. Tapping that page opens the ad web
 * screen with the page's link. There, back first leaves a page's full-screen video and only a
 * second back goes on to the main screen. The splash manager's static model is cleared after each
 * test, so a splash loaded here does not carry over.
 */
package com.calsavex.funmily.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsavex.funmily.Hand;
import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.dbhelper.SplashInfoDbHelper;
import com.calsavex.funmily.manager.SplashManager;
import com.obtazo.library.widget.PointAutoFlingViewPager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The splash the server gives: kept at one start, shown at the next, its pages flipped, a page's link opened. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void stop() throws Exception {
		// The model field is static and private, so it is reached by reflection and set to null on
		// the class itself, with no instance.
		Field model = SplashManager.class.getDeclaredField("model");
		model.setAccessible(true);
		model.set(null, null);
		world.stop();
	}

	/**
	 * Waits up to 8 s for the screen to start another one; the one-element array lets the lambda
	 * keep the intent it found, and null comes back if nothing was started in time.
	 */
	private Intent next(Activity a) throws Exception {
		final Intent[] next = new Intent[1];
		Looping.until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 8000);
		return next[0];
	}

	@Test
	public void splashFromTheServer() throws Exception {
		world.signIn("13800000003", "123456");
		ActivityController<LoadingActivity> first = Robolectric.buildActivity(LoadingActivity.class).setup();
		// At the first start no splash is stored yet, so the loading screen goes straight to the
		// main screen while the splash is saved in the background.
		assertEquals(MainActivity.class.getName(), next(first.get()).getComponent().getClassName());
		assertTrue(Looping.until(() -> new SplashInfoDbHelper().searchOne() != null, 5000));
		// The first loading screen is torn down fully before the second start, so only one is
		// active.
		first.pause().stop().destroy();

		Intent splash = next(Robolectric.buildActivity(LoadingActivity.class).setup().get());
		SplashActivity s = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
		assertEquals("跳过", ((TextView) s.findViewById(R.id.tv_skip)).getText().toString());
		PointAutoFlingViewPager pager = s.findViewById(R.id.viewPager);
		assertEquals(2, pager.getViewPager().getAdapter().getCount());
		// No swipe is sent: the pager must move to page 1 on its own within 6 s.
		assertTrue(Looping.until(() -> pager.getViewPager().getCurrentItem() == 1, 6000));
		ViewGroup pages = pager.getViewPager();
		// Pager children are not ordered by page, so the page is found by its tag; a child with no
		// tag would throw when unboxed.
		for (int i = 0; i < pages.getChildCount(); i++) {
			if ((Integer) pages.getChildAt(i).getTag() == 1) {
				pages.getChildAt(i).performClick();
			}
		}
		Intent ad = shadowOf(s).getNextStartedActivity();
		assertEquals(world.server.baseUrl() + "h5/splash/p2", ad.getStringExtra("url"));
		AdWebActivity web = Robolectric.buildActivity(AdWebActivity.class, ad).setup().get();
		assertEquals("家庭K歌节", ((TextView) web.findViewById(R.id.txtTitle)).getText().toString());
		// The title bar's right button is expected to be shown on this screen, for sharing.
		assertEquals(android.view.View.VISIBLE, web.findViewById(R.id.btn_title_right).getVisibility()); // share
		assertEquals(ad.getStringExtra("url"), shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		Hand.pause();
		// a page's video in full screen: back only leaves the full screen
		shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getWebChromeClient()
				.onShowCustomView(new android.view.View(web), () -> {});
		// The first back only leaves the full screen: nothing is started and the screen stays
		// open.
		web.onBackPressed();
		assertNull(shadowOf(web).getNextStartedActivity());
		assertFalse(web.isFinishing());
		web.onBackPressed();
		assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
	}
}
