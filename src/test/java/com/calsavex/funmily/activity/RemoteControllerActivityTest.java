/*
 * With a signed-in user and a connected box playing a song, checks that the controller shows the
 * box's state and that each control changes it on the box. Each change is polled on the box side,
 * since the commands answer asynchronously.
 */
package com.calsavex.funmily.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The singing controller shows the box's state and changes it: pause, vocals, volume, camera, live. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControllerActivityTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void tearDown() {
		world.stop();
	}

	@Test
	public void buttonsChangeTheBox() throws Exception {
		world.signIn("13800000014", "secret");
		world.connectBox();
		RemoteControllerActivity activity = Robolectric.setupActivity(RemoteControllerActivity.class);
		TextView pause = (TextView) activity.findViewById(R.id.tv_pause_stop);
		TextView song = (TextView) activity.findViewById(R.id.current_play_song);
		// The screen first shows the box's play state and current song, and the title shows the
		// box's name.
		assertTrue(Looping.until(() -> pause.isSelected() && song.getText().toString().contains("月亮代表我的心"), 10000));
		assertEquals("客厅的盒子", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());

		pause.performClick();
		assertTrue(Looping.until(() -> !world.box.playing(), 10000));
		activity.findViewById(R.id.tv_orignal_banzou).performClick();
		assertTrue(Looping.until(() -> world.box.original(), 10000));

		activity.findViewById(R.id.iv_remote_volum_add).performClick();
		// One press of the volume-up button leaves the box at 55.
		assertTrue(Looping.until(() -> world.box.volume() == 55, 10000));
		SeekBar volume = (SeekBar) activity.findViewById(R.id.seekbar_volumn);
		volume.setProgress(80);
		// setProgress alone does not fire the touch callback, so the test calls
		// onStopTrackingTouch directly to send the new value.
		activity.onStopTrackingTouch(volume);
		assertTrue(Looping.until(() -> world.box.volume() == 80, 10000));

		activity.findViewById(R.id.tv_camera_status).performClick();
		// The camera and live switches each ask for confirmation before sending.
		confirm();
		assertTrue(Looping.until(() -> world.box.camera(), 10000));
		activity.findViewById(R.id.tv_live_status).performClick();
		confirm();
		assertTrue(Looping.until(() -> world.box.live(), 10000));
	}

	/**
	 * Presses the positive button of the most recent dialog, which must be an AlertDialog.
	 */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
