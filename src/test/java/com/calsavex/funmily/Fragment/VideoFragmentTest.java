package com.calsavex.funmily.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.util.SimplePlayerActivity;
import com.calsavex.funmily.util.LocalVideos;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** VideoFragment (no screen hosts it): the recorded sights with inline players, and full screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void stop() {
		world.stop();
	}

	@Test
	public void sightsPlayInlineAndFullScreen() throws Exception {
		world.signIn("13800000001", "abc123");
		LocalVideos.setUpCamera();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		LocalVideos.recordSight(host, 3);
		LocalVideos.recordSight(host, 4);
		host.getFragmentManager().beginTransaction().add(android.R.id.content, new VideoFragment()).commitNow();
		final ListView list = (ListView) host.findViewById(R.id.list);
		assertTrue(Looping.until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2, 5000));
		Looping.until(() -> false, 100);
		View row = null;
		for (int i = list.getChildCount() - 1; row == null; i--) {
			row = list.getChildAt(i).findViewById(R.id.tv_video_name) != null ? list.getChildAt(i) : null;
		}
		assertTrue(((TextView) row.findViewById(R.id.tv_video_name)).getText().toString().startsWith("20"));
		row.findViewById(R.id.iv_video_play).performClick();
		assertEquals(View.GONE, row.findViewById(R.id.iv_cover).getVisibility());
		row.findViewById(R.id.iv_video_scale_big).performClick();
		assertEquals(SimplePlayerActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}
}
