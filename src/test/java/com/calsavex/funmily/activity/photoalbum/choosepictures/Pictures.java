/*
 * Sets up pictures on the phone for tests: small JPEG files under the app files directory's
 * DCIM/Camera, whose paths are kept in a static list. The same class is registered as the content
 * provider for authority "media", so any query returns those paths, one per row. Call onPhone
 * before a screen lists media, because it replaces the previous set of paths and registers the
 * provider. pick then drives ImgFileListActivity through folder, pictures and 完成.
 */
package com.calsavex.funmily.activity.photoalbum.choosepictures;

import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.AdapterView;

import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Pictures on the phone: JPEG files, and the media store that lists them and scans camera output. */
public final class Pictures extends ContentProvider {

	/**
	 * Shared by the static helpers and the provider instance. Each onPhone call clears it.
	 */
	private static final List<String> paths = new ArrayList<String>();

	public static File jpeg(File file, int colour) throws Exception {
		// Parent folders are created so DCIM/Camera need not exist. Each file is a 64 x 48 bitmap
		// of one colour, saved as JPEG at quality 90.
		file.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** Pictures in folder Camera, known to the media store; returns their paths. */
	public static List<String> onPhone(String... names) throws Exception {
		paths.clear();
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera");
		for (int i = 0; i < names.length; i++) {
			// Colours vary by index, e.g. index 0 is rgb(0,120,200) and index 1 is
			// rgb(40,120,200), so the files differ.
			paths.add(jpeg(new File(dir, names[i]), Color.rgb(40 * i, 120, 200)).getPath());
		}
		// The provider is registered after the files exist. The caller gets a copy of the list, so
		// clearing it later does not change that copy.
		Robolectric.setupContentProvider(Pictures.class, "media");
		return new ArrayList<String>(paths);
	}

	/** In the picker: folder Camera opened, the pictures at those places picked, 完成. */
	public static void pick(ImgFileListActivity picker, int... places) throws Exception {
		final AdapterView<?> folders = (AdapterView<?>) picker.findViewById(R.id.list_folder);
		// Waits up to 5000 ms for the picker to list exactly one folder before opening it.
		assertTrue(Looping.until(() -> folders.getCount() == 1, 5000));
		folders.performItemClick(null, 0, 0);
		for (int p : places) {
			((AdapterView<?>) picker.findViewById(R.id.grid_picture)).performItemClick(null, p, p);
		}
		picker.findViewById(R.id.btn_title_right).performClick();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// Each row holds one value, so the caller's projection must have exactly one column. The
		// selection, arguments and sort order are ignored.
		MatrixCursor c = new MatrixCursor(projection);
		for (String p : paths) {
			c.addRow(new Object[] { p });
		}
		return c;
	}

	/** scan_file (a camera's output): the file stays where it is. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// Whatever the method, the path argument comes back unchanged as a file URI under
		// EXTRA_STREAM.
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
