/*
 * Drives the scanner screen end to end. Each test builds CaptureActivity and fires its preview
 * surface callbacks so the scanner can take the camera. It then gives the shadow camera one frame
 * with a generated QR code and waits for the activity to finish, then reads the latest toast and,
 * for text that is not the app's, the clipboard. tearDown closes every activity through
 * ActivityMgr, clears the signed-in user and stops the JobWorld, so no screen, user or world
 * carries into the next test.
 */
package com.calsavex.funmily.util.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.application.ActivityMgr;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.util.zxing.camera.CameraManager;
import com.calsavex.funmily.util.zxing.encoding.EncodingHandler;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** QR scan: a camera frame with a code goes through the decoder to the screen's result path. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	/**
	 * JUnit makes a new test instance for every test method, so each test starts with its own
	 * JobWorld.
	 */
	private final JobWorld world = JobWorld.start();

	@After
	public void tearDown() {
		ActivityMgr.getInstance().finishActivities();
		Constants.setUser(null);
		world.stop();
	}

	/** Opens the scanner, lets its preview surface come up and shows the camera a frame with the code */
	private CaptureActivity scan(String text) throws Exception {
		CaptureActivity a = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		// The surface callbacks are fired only after hasFinishAnimation holds, within the limit of
		// 2000 passed to Looping.until.
		assertTrue(Looping.until(a::hasFinishAnimation, 2000));
		// Robolectric creates no real surface, so the callbacks the activity registered on the
		// fake holder are invoked by hand.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
		// The camera is a private field of CameraManager and is read by reflection; renaming that
		// field makes this line throw NoSuchFieldException.
		Field f = CameraManager.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(CameraManager.get());
		Camera.Size size = camera.getParameters().getPreviewSize();
		// the code on a white screen, in the middle of the frame's luminance plane
		Bitmap code = EncodingHandler.createQRCode(text, 240);
		// A YUV 4:2:0 frame holds one luminance byte per pixel plus half as many chroma bytes, so
		// a 640x480 preview needs 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Every byte starts at 255, so the luminance plane is white wherever the code is not
		// drawn.
		Arrays.fill(frame, (byte) 255);
		// This centers the code, so a 640x480 preview and a 240-pixel bitmap give left 200 and top
		// 120.
		int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				// Only bitmap pixels whose ARGB value is not 0 are made dark. Row times width plus
				// column addresses the luminance plane alone, so the chroma bytes stay untouched.
				if (code.getPixel(x, y) != 0) {
					frame[(top + y) * size.width + left + x] = 0;
				}
			}
		}
		// Hands the frame to the preview callback the scanner registered on the camera.
		shadowOf(camera).invokePreviewCallback(frame);
		return a;
	}

	@Test
	public void theAppsCodeOfABoxLogsInToIt() throws Exception {
		world.signIn("13800000011", "123456");
		// The scanned text is the app's share URL with the box's device id as its ych parameter.
		// The activity must finish within 10000 and show the login toast.
		CaptureActivity a = scan(Constants.SHARE_URL_APP + "?ych=" + world.box.deviceId());
		assertTrue(Looping.until(a::isFinishing, 10000));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCodeThatIsNotTheAppsIsOnlyCopied() throws Exception {
		// No user is signed in here, and the plain text must still end the scan with a toast and
		// be placed on the clipboard.
		CaptureActivity a = scan("hello");
		assertTrue(Looping.until(a::isFinishing, 10000));
		assertEquals("扫描结果：hello 已复制到剪贴板", ShadowToast.getTextOfLatestToast());
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hello", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
