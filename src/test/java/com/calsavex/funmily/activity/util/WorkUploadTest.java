package com.calsavex.funmily.activity.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.adapter.SongsOperatingAdapter;
import com.calsavex.funmily.model.CompositionModel;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.util.LocalVideos;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A box recording uploaded as a work: video and cover through WSSongUploadController2, then the composition. */
@RunWith(RobolectricTestRunner.class)
public class WorkUploadTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void stop() {
		world.stop();
	}

	@Test
	public void recordingAndCoverBecomeAWork() throws Exception {
		world.signIn("13800000001", "abc123");
		world.connectBox();
		LocalVideos.setUpCamera();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<VideoCopysModel> pip = LocalVideos.syncWorks(activity, 1);
		VideoCopysModel recording = pip.get(0);
		assertTrue(Looping.until(() -> new File(FileUtil.urlToFilename(recording.cover)).exists(), 5000));
		SongsOperatingAdapter adapter = new SongsOperatingAdapter(activity, 1);
		adapter.setList(pip);
		adapter.upLoad(recording);
		assertTrue(Looping.until(() -> ("上传成功：" + recording.getSongName()).equals(ShadowToast.getTextOfLatestToast()), 10000));
		List<CompositionModel> works = LocalVideos.works(activity);
		assertEquals(recording.getSongName(), works.get(0).songName);
		assertArrayEquals(Files.readAllBytes(new File(Util.getVideoPathAccordingType(recording)).toPath()), LocalVideos.get(works.get(0).path));
		assertArrayEquals(Files.readAllBytes(new File(FileUtil.urlToFilename(recording.cover)).toPath()), LocalVideos.get(works.get(0).frontCover));
	}
}
