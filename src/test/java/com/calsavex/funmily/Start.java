/*
 * Walks the app from its launcher screen through every screen it opens in turn, saving a picture
 * of each. The server and box are started first, and the server is told where the box is, so the
 * app can reach both when it starts. Each screen is built with its intent, given two seconds of
 * looper time and drawn to a PNG; on the login screen the form is also filled in and submitted.
 * The next screen is whatever the app started within ten seconds, and the walk ends when none
 * appears or after ten screens.
 */
package com.calsavex.funmily;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.calsavex.funmily.activity.login.LoginActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.box.BoxStandIn;
import standin.server.ServerStandIn;

/**
 * README's start (not part of the tests): the stand-in server and box, then the app as Android
 * starts it (Application, then the manifest's launcher), following each screen it opens, with a
 * screenshot of each under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		ServerStandIn server = ServerStandIn.start();
		BoxStandIn box = BoxStandIn.start();
		// The server learns the box's address before any screen can ask for it.
		server.setBoxUrl(box.baseUrl());
		// the app's server setting, read when the app starts
		System.setProperty("funmily.server", server.baseUrl());
		File dir = new File("target/screens");
		dir.mkdirs();
		// native graphics look up their JNI classes on first use: done here, on the main thread, before the app's image threads
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 1x1 bitmap encoded to PNG and decoded again touches both directions of the native
		// image code once.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		BitmapFactory.decodeStream(new ByteArrayInputStream(png.toByteArray())).copyPixelsToBuffer(ByteBuffer.allocate(4));
		try {
			final Application app = RuntimeEnvironment.getApplication();
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// Bounded at ten screens, so an app that keeps starting screens cannot loop forever; a
			// null intent ends the walk.
			for (int n = 1; intent != null && n <= 10; n++) {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				System.out.println("start: " + cls.getSimpleName());
				Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
				// A condition that never holds just runs the looper for two seconds, letting the
				// screen's background loads land before the shot.
				Looping.until(() -> false, 2000);
				// Files are numbered by step, e.g. the third screen of the walk is saved as
				// 3-<simple class name>.png.
				shoot(activity, new File(dir, n + "-" + cls.getSimpleName() + ".png"));
				if (activity instanceof LoginActivity) {
					// a user signs in with an account the server knows, and the app goes on to the main screen
					server.addUser("13800000000", "123456");
					((EditText) activity.findViewById(R.id.tv_username)).setText("13800000000");
					((EditText) activity.findViewById(R.id.tv_password)).setText("123456");
					activity.findViewById(R.id.tv_login).performClick();
				}
				final Intent[] next = new Intent[1];
				// The array lets the lambda keep the intent it polled; after ten seconds with
				// nothing started, next[0] stays null and the loop ends.
				Looping.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
				intent = next[0];
			}
		} finally {
			box.stop();
			server.stop();
		}
	}

	private static void shoot(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// The qualifiers set a 360x640 dp screen at xhdpi (two pixels per dp, so 720x1280), and
		// the bitmap takes the decor view's laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + file);
	}
}
