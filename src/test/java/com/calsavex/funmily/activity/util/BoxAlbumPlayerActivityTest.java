/*
 * Tests a box video in BoxAlbumPlayerActivity. The player first prebuffers the video into
 * C.getBufferDir(), then points its VideoView at the box URL, and a playback error must close the
 * loading dialog with a toast. From the select menu the video is downloaded into getPIP() under
 * its title, then deleted, which finishes the player and removes the file from the box. External
 * storage is marked mounted before the world and the activity start.
 */
package com.calsavex.funmily.activity.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.VideoView;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.util.proxy.C;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.model.box_album.BoxAlbumPhotoModel;
import com.google.gson.Gson;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A box video: prebuffered through the local proxy and played, downloaded, deleted from the box. */
@RunWith(RobolectricTestRunner.class)
public class BoxAlbumPlayerActivityTest {

	/**
	 * Assigned inside the test, after storage is marked mounted.
	 */
	private JobWorld world;

	@After
	public void tearDown() {
		world.stop();
	}

	@Test
	public void playsDownloadsAndDeletesABoxVideo() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		world = JobWorld.start();
		world.signIn("13800000016", "123456");
		world.connectBox();
		// the box's list entry, as the album grid hands it on
		BoxAlbumPhotoModel video = new Gson().fromJson("{uid:'m3',title:'m3.mp4',type:1,shortFilePath:'files/m3.mp4'}",
				BoxAlbumPhotoModel.class);
		// The cast picks the Parcelable overload of putExtra for the model.
		BoxAlbumPlayerActivity player = Robolectric.buildActivity(BoxAlbumPlayerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BoxAlbumPlayerActivity.class)
						.putExtra(BoxAlbumPlayerActivity.PARAM_MODEL, (android.os.Parcelable) video)).setup().get();
		File buffer = new File(C.getBufferDir());
		// Exactly one buffer file, of 4096 bytes, must appear within 5000 ms.
		assertTrue(Looping.until(() -> buffer.list().length == 1 && buffer.listFiles()[0].length() == 4096, 5000));
		VideoView view = (VideoView) player.findViewById(R.id.vv);
		String url = world.box.baseUrl() + "files/m3.mp4";
		assertTrue(Looping.until(() -> url.equals(shadowOf(view).getVideoPath()), 10000));
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Error what=1, extra=0 closes the loading dialog and shows 视频加载失败.
		shadowOf(view).getOnErrorListener().onError(null, 1, 0); // the player cannot play it
		assertFalse(loading.isShowing());
		assertEquals("视频加载失败", ShadowToast.getTextOfLatestToast());

		player.findViewById(R.id.tv_select).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
		assertTrue(Looping.until(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// The download is stored under getPIP() with the video's title as its name, 4096 bytes
		// long.
		assertEquals(4096, new File(MApplication.getInstance().getPIP(), "m3.mp4").length());

		player.findViewById(R.id.tv_select).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
		// Deleting finishes the player, and the box's media list then lacks m3.mp4.
		assertTrue(Looping.until(player::isFinishing, 5000));
		assertFalse(world.box.mediaFiles().contains("m3.mp4"));
	}
}
