/*
 * Records a short video on the sight screen with a set-up camera and follows it through keep,
 * preview, naming, upload, share and save. Pressing the record button starts the screen's
 * recorder, the recorder is fed a 4-unit film, and the button is held just past the required
 * length before it is released. The test then reads the local database of sights and the uploaded
 * works to check name, file size, duration and cover.
 */
package com.calsavex.funmily.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.VideoView;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.dbhelper.VideoCopyDbHelper;
import com.calsavex.funmily.model.CompositionModel;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.util.LocalVideos;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Shooting a short video: hold to record with the camera, keep it, name, upload, share and save it. */
@RunWith(RobolectricTestRunner.class)
public class SightActivityTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void stop() {
		world.stop();
	}

	/**
	 * Builds a touch at point (10, 10) with down and event times of now; the caller recycles
	 * nothing, as each event is only dispatched once.
	 */
	private static MotionEvent touch(int action) {
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0);
	}

	/**
	 * A new helper is opened and closed on every call, so each poll reads the database afresh.
	 */
	private static List<VideoCopysModel> sights() {
		VideoCopyDbHelper helper = new VideoCopyDbHelper();
		List<VideoCopysModel> sights = helper.querySightVideo();
		helper.close();
		return sights;
	}

	@Test
	public void recordKeepUploadShareAndSave() throws Exception {
		world.signIn("13800000001", "abc123");
		// The camera is set up before the screen is built, as the screen needs it as soon as it
		// opens.
		LocalVideos.setUpCamera();
		SightActivity a = Robolectric.buildActivity(SightActivity.class).setup().get();
		a.findViewById(R.id.bt_record).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		// The recorder is taken from the screen's private field after the press; the 4 passed here
		// matches the 4000 checked as the sight's video time at the end.
		String file = LocalVideos.film((MediaRecorder) ReflectionHelpers.getField(a, "mMediaRecorder"), 4);
		Looping.until(() -> false, 3300); // held past the 3 s a sight needs
		a.findViewById(R.id.bt_record).dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		assertTrue(Looping.until(() -> sights().size() == 1, 5000)); // kept with its cover
		// Keeping the clip makes the play button, name field and upload button the next steps.
		a.findViewById(R.id.iv_do_not_drop_video).performClick();
		a.findViewById(R.id.iv_play_button).performClick();
		assertTrue(((VideoView) a.findViewById(R.id.player)).isPlaying()); // the preview
		((EditText) a.findViewById(R.id.et_song_name)).setText("第一次拍");
		a.findViewById(R.id.ib_upload).performClick();
		assertTrue(Looping.until(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		List<CompositionModel> works = LocalVideos.works(a);
		assertEquals("第一次拍", works.get(0).songName);
		// The uploaded work's bytes must match the recorded file in length, so the whole recording
		// went up.
		assertEquals(new File(file).length(), LocalVideos.get(works.get(0).path).length);

		// An app package is installed so the share dialog's option has something to send to.
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		shadowOf(a.getPackageManager()).installPackage(qq);
		a.findViewById(R.id.ib_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.share_qq).performClick();
		assertTrue(Looping.until(() -> "分享完成".equals(ShadowToast.getTextOfLatestToast()), 5000));

		a.findViewById(R.id.ib_save).performClick();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// Saving sets the screen's result to SUCCESS, and the sight list must still hold just one
		// entry, now with the name typed above.
		assertEquals(SightActivity.SUCCESS, shadowOf(a).getResultCode());
		List<VideoCopysModel> sights = sights();
		assertEquals(1, sights.size());
		assertEquals("第一次拍", sights.get(0).getSongName());
		assertEquals(4000, sights.get(0).getVideoTime());
		assertTrue(new File(sights.get(0).getCover()).exists());
	}
}
