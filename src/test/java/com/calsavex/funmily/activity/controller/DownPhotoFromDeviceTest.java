/*
 * Runs the photo sync bar against a JobWorld whose fake box holds photos. It checks the bar's
 * text, the files that reach the phone's album, and which photos a later sync asks for. Each test
 * signs in, inflates the album list header in a plain activity, binds the sync to the header's
 * progress view and connects the box. Then start runs a sync, and the test polls the header's text
 * or the latest toast.
 */
package com.calsavex.funmily.activity.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.model.box.UdpReceiveModel;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The album list's sync bar: the box's new photos come to the phone's album. */
@RunWith(RobolectricTestRunner.class)
public class DownPhotoFromDeviceTest {

	private JobWorld world;
	private View header;
	private DownPhotoFromDevice sync;
	private UdpReceiveModel box;
	private TextView text;

	@Before
	public void syncBar() throws Exception {
		// Storage is marked mounted before the world starts, so code that checks it sees external
		// storage available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		world = JobWorld.start();
		world.signIn("13800000017", "123456");
		// PhotoAlbumFragment's head and its sync button
		Activity host = Robolectric.setupActivity(Activity.class);
		header = View.inflate(host, R.layout.photo_album_list_header, null);
		sync = DownPhotoFromDevice.getInstance();
		sync.init(host, header.findViewById(R.id.rl_progress));
		box = world.connectBox();
		text = (TextView) header.findViewById(R.id.tv_content);
	}

	@After
	public void tearDown() {
		world.stop();
	}

	@Test
	public void newBoxPhotosComeToThePhone() throws Exception {
		sync.start(box, true);
		assertTrue(Looping.until(() -> "同步成功！共3张，请去本地相册查看".equals(text.getText().toString()), 10000));
		// The album must hold exactly the three photos the bar reported.
		assertEquals(3, MApplication.getInstance().getPhotos().list().length);
		// the next sync asks only for photos newer than the last one taken
		sync.start(box, true);
		assertTrue(Looping.until(() -> "没有可同步的照片".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	@Test
	public void aPhotoThatFailedComesWithTheNextSync() throws Exception {
		// The fake box keeps its photos in a private dir field. Renaming m1.png out of the way
		// makes that one photo fail during the sync.
		File photo = new File((File) ReflectionHelpers.getField(world.box, "dir"), "m1.png"); // the box's second newest
		File away = new File(photo.getPath() + ".away");
		assertTrue(photo.renameTo(away));
		sync.start(box, true);
		assertTrue(Looping.until(() -> "成功同步2张，失败1张".equals(text.getText().toString()), 10000));
		// The bar's delete view is clicked after the failed run, before the photo is put back and
		// the next sync starts.
		header.findViewById(R.id.iv_delete).performClick();
		assertTrue(away.renameTo(photo));
		// the next sync asks again from the failed photo on: it and the newest one
		sync.start(box, true);
		assertTrue(Looping.until(() -> "同步成功！共2张，请去本地相册查看".equals(text.getText().toString()), 10000));
	}
}
