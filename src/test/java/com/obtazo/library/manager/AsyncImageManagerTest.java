/*
 * Writes a 40x30 PNG into the app's cache folder and asks AsyncImageManager.loadFromSdcard to put
 * it into a new ImageView. It then polls while draining the main looper until a BitmapDrawable
 * appears, and checks its width. NATIVE graphics mode gives Robolectric real bitmap encoding and
 * decoding, so the width read back comes from the file.
 */
package com.obtazo.library.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.obtazo.library.abs.AbsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** An image file is decoded off the main thread and set on the view. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AbsApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AsyncImageManagerTest {

	@Test
	public void loadsFileIntoView() throws Exception {
		File file = new File(AbsApplication.getInstance().getCacheDir(), "photo.png");
		Bitmap src = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			src.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ImageView view = new ImageView(AbsApplication.getInstance());
		AsyncImageManager.loadFromSdcard(view, file.getPath());
		// Each idle runs anything posted to the main looper. The loop gives up after 500 rounds of
		// 10 ms, and the assertion below then reports the miss.
		for (int i = 0; i < 500 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(view.getDrawable() instanceof BitmapDrawable);
		// A width of 40 shows that the file's bitmap arrived at full size.
		assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
	}
}
