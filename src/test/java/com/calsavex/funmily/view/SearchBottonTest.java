package com.calsavex.funmily.view;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.calsavex.funmily.activity.my.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A search button inflated from a layout has no search screen: a tap opens nothing and does not crash. */
@RunWith(RobolectricTestRunner.class)
public class SearchBottonTest {

	@Test
	public void tapWithoutASearchScreen() {
		AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
		activity.setHasFinishAnimation(true);
		new SearchBotton(activity, null).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
