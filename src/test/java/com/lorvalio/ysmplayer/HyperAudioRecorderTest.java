/*
 * Runs HyperAudioRecorder without background music against a shadowed AudioRecord that fills every
 * read with 0x2a at real-time pace. The listener appends each engine callback to events, and
 * waitFor polls that list while draining the main looper. The test starts a recording, lets
 * getAudioPts pass 300, stops, and then checks both the callback order and the written file.
 */
package com.lorvalio.ysmplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Karaoke recorder without background music: the microphone goes through the AAC encoder into the file. */
@RunWith(RobolectricTestRunner.class)
public class HyperAudioRecorderTest {
	/**
	 * Callback names in the order they arrive. The final check expects exactly start then stop, so
	 * any pause, resume, data or error callback fails the test.
	 */
	private final List<String> events = new ArrayList<String>();

	@After
	public void tearDown() {
		// The source is set statically on the shadow, so it is reset to keep this fake microphone
		// out of later tests.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void soloRecordingWritesTheMicrophoneToTheFile() throws Exception {
		// A microphone that hears the byte 0x2a, delivered in real time (88200 bytes per second).
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				Arrays.fill(data, offset, offset + size, (byte) 0x2a);
				try {
					// The read sleeps as long as its bytes would take at 88200 per second, so a
					// read of 4096 bytes sleeps 4096000 / 88200 = 46 ms.
					Thread.sleep(size * 1000L / 88200);
				} catch (InterruptedException e) {
					// An interrupted read returns no bytes instead of throwing.
					return 0;
				}
				return size;
			}
		});
		File out = new File(Files.createTempDirectory("rec").toFile(), "song.mp4");
		HyperAudioRecorder recorder = new HyperAudioRecorder(Robolectric.setupActivity(Activity.class), false);
		recorder.setStatusChangeListener(new IFlyMediaCallback() {
			public void engineStart() { events.add("start"); }
			public void engineStop() { events.add("stop"); }
			public void enginePause() { events.add("pause"); }
			public void engineResume() { events.add("resume"); }
			public void engineFirstDataArrived() { events.add("data"); }
			public void engineError(int what, String extra) { events.add("error " + what); }
		});
		// The background-music name replaces the extension in the same folder, so song.mp4 becomes
		// song.bgm.wav.
		assertEquals(out.getParent() + "/song.bgm.wav", recorder.getBgmOutputName(out.getPath()));
		assertTrue(recorder.initRecorder());

		assertTrue(recorder.start(null, out.getPath()));
		waitFor("start");
		// Waits at most 250 rounds of 20 ms, and stops early once the timestamp reaches 300.
		for (int i = 0; i < 250 && recorder.getAudioPts() < 300; i++) {
			Thread.sleep(20);
		}
		recorder.stop();
		waitFor("stop");

		assertEquals(Arrays.asList("start", "stop"), events);
		// Robolectric's codec passes PCM through, so the file holds the microphone's bytes.
		byte[] written = Files.readAllBytes(out.toPath());
		// Treats 300 as milliseconds: 300 * 88200 / 1000 = 26460 bytes, halved to 13230 as the
		// smallest length accepted.
		assertTrue(written.length >= 300 * 88200 / 1000 / 2);
		assertEquals(0x2a, written[written.length / 2]);
	}

	/**
	 * Gives up after 250 rounds of 20 ms without failing, so a missing event shows up only in the
	 * assertion on events.
	 */
	private void waitFor(String event) throws InterruptedException {
		for (int i = 0; i < 250 && !events.contains(event); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
