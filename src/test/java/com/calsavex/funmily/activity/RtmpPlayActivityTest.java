/*
 * Checks that the live stream address is built from the server's address and the box id, and that
 * the play screen opens it. The stream's content is registered with the media extractor under that
 * address before the screen starts.
 */
package com.calsavex.funmily.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaFormat;
import android.view.View;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.common.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The box's live stream (the server's pull address and the box id) plays through the media library's player. */
@RunWith(RobolectricTestRunner.class)
public class RtmpPlayActivityTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void tearDown() {
		world.stop();
	}

	@Test
	public void playsTheBoxLiveStream() throws Exception {
		world.signIn("13800000016", "secret");
		world.connectBox();
		assertEquals(world.server.baseUrl().replace("http:", "rtmp:") + "live/", Constants.rtmpPullUrl);
		// The track below holds 44100 frames a second of 2 channels at 2 bytes each, which is
		// 176400 bytes a second, times 2 seconds: 352800 bytes.
		String live = Constants.rtmpPullUrl + world.box.deviceId();
		// the stream the box publishes, as the media framework reads it: two seconds of 16-bit stereo sound
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(live), MediaFormat.createAudioFormat("audio/raw", 44100, 2),
				new byte[44100 * 4 * 2]);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RtmpPlayActivity.class).putExtra("rtmpUrl", live);
		RtmpPlayActivity activity = Robolectric.buildActivity(RtmpPlayActivity.class, intent).setup().get();
		View progress = activity.findViewById(R.id.progress_bar);
		assertTrue(Looping.until(() -> progress.getVisibility() == View.GONE, 10000)); // engineStart
		// After the stream starts, the player holder has two child views.
		assertEquals(2, ((android.view.ViewGroup) activity.findViewById(R.id.rl_player)).getChildCount());
	}
}
