package com.calsavex.funmily.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.FrameLayout;

import com.calsavex.funmily.Looping;
import com.calsavex.funmily.activity.dbhelper.VideoCopyDbHelper;
import com.calsavex.funmily.adapter.SongsOperatingAdapter;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.CompositionModel;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.task.box.GetVideoListTask2;
import com.calsavex.funmily.task.composition.GetUploadedCompositionListTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The phone's videos as the app makes them: camera, microphone and card under Robolectric's
 * shadows (the "hardware" writes the recorder's file), sights recorded through RecordUtil, box
 * recordings synced through SongsOperatingAdapter; and the user's works as the server lists them.
 */
public final class LocalVideos {

	/** A task's answer */
	static final class Got<T> implements OnTaskCompleteListener<T> {
		volatile T t;

		public void onTaskComplete(T t) {
			this.t = t;
		}

		public void onTaskLoadMoreComplete(T t) {
		}

		public void onTaskFailed(String msg, int code) {
		}

		public void onTaskCancel() {
		}
	}

	/** A back camera with a 480p profile, and a mounted card with room. */
	public static void setUpCamera() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		Camera.CameraInfo back = new Camera.CameraInfo();
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P,
				MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, 640, 480,
				MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
	}

	/** What the hardware leaves behind a started recording: the file, its first frame, its length. */
	public static String film(MediaRecorder recorder, int seconds) throws Exception {
		String path = shadowOf(recorder).getOutputPath();
		Files.write(new File(path).toPath(), new byte[4096 * seconds]);
		Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		frame.eraseColor(0xFF1E88E5);
		ShadowMediaMetadataRetriever.addFrame(path, 1000, frame);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
		return path;
	}

	/** Records a sight with the app's recorder (files are named by the second: one a second). */
	public static void recordSight(Activity activity, int seconds) throws Exception {
		Thread.sleep(1000);
		Camera camera = Camera.open(0);
		MediaRecorder recorder = new MediaRecorder();
		RecordUtil record = new RecordUtil(camera, recorder, new CameraPreview(activity, camera, 0), 0);
		assertTrue(record.startRecord());
		film(recorder, seconds);
		record.stopRecord();
		assertTrue(Looping.until(() -> saved(record.getVideoCopysModel().getUid()), 5000));
		record.release();
		camera.release();
	}

	public static boolean saved(String uid) {
		VideoCopyDbHelper helper = new VideoCopyDbHelper();
		VideoCopysModel row = helper.queryOne(uid);
		helper.close();
		return row != null;
	}

	/** The signed-in user's works on the server, as the app lists them. */
	public static ArrayList<CompositionModel> works(Activity activity) throws Exception {
		Got<ArrayList<CompositionModel>> got = new Got<>();
		new GetUploadedCompositionListTask(activity, new GetUploadedCompositionListTask.GetUploadedCompositionListRequest(
				Constants.getUser().playerId), got).start();
		assertTrue(Looping.until(() -> got.t != null, 10000));
		return got.t;
	}

	/** A file the server serves */
	public static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Syncs the box's recordings of a type to the phone, as the sync screen's download does. */
	public static ArrayList<VideoCopysModel> syncWorks(Activity activity, int type) throws Exception {
		Got<ArrayList<VideoCopysModel>> got = new Got<>();
		new GetVideoListTask2(activity, new GetVideoListTask2.GetVideoListRequest2(null, String.valueOf(type)), got).start();
		assertTrue(Looping.until(() -> got.t != null, 10000));
		SongsOperatingAdapter adapter = new SongsOperatingAdapter(activity, type);
		adapter.setList(got.t);
		for (int i = 0; i < got.t.size(); i++) {
			adapter.getView(i, null, new FrameLayout(activity));
			adapter.download(got.t.get(i));
		}
		assertTrue(Looping.until(() -> got.t.stream().allMatch(w -> saved(w.getUid())), 10000));
		return got.t;
	}
}
