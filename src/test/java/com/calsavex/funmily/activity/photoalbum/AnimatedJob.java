package com.calsavex.funmily.activity.photoalbum;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.activity.controller.CommonController;
import com.calsavex.funmily.common.Constants;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

/** A signed-in user with the server's addresses and the album template fetched (as at login). */
abstract class AnimatedJob {

	JobWorld world;

	@Before
	public void setUp() throws Exception {
		world = JobWorld.start();
		world.signIn("13800000004", "secret");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CommonController.downLoadHtml5();
		assertTrue(Looping.until(() -> new File(Constants.getAlbumHtml5Path(), "index.html").exists(), 5000));
	}

	@After
	public void tearDown() {
		world.stop();
	}
}
