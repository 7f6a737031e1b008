package com.calsavex.funmily.activity.album;

import android.os.Environment;

import com.calsavex.funmily.JobWorld;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

/** A signed-in user with the server's addresses and a mounted card, for the album jobs. */
abstract class AlbumJob {

	JobWorld world;

	@Before
	public void setUp() throws Exception {
		world = JobWorld.start();
		world.signIn("13800000002", "secret");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		world.stop();
	}
}
