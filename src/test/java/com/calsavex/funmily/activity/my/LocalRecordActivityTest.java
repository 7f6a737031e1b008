package com.calsavex.funmily.activity.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.SightActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older "my videos" screen (declared, started by intent): sights and works tabs, shoot button, back. */
@RunWith(RobolectricTestRunner.class)
public class LocalRecordActivityTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void stop() {
		world.stop();
	}

	@Test
	public void tabsShootAndBack() throws Exception {
		LocalRecordActivity a = Robolectric.buildActivity(LocalRecordActivity.class).setup().get();
		TabLayout tabs = (TabLayout) a.findViewById(android.R.id.tabs);
		assertEquals("小视频", tabs.getTabAt(0).getText().toString());
		assertEquals("作品", tabs.getTabAt(1).getText().toString());
		Looping.until(() -> false, 300); // its opening animation
		a.findViewById(R.id.bt_sight).performClick();
		assertEquals(SightActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.btn_title_left).performClick();
		assertTrue(a.isFinishing());
	}
}
