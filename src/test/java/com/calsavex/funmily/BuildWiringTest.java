package com.calsavex.funmily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The build's wiring: R from aapt, the resource apk Robolectric reads, and the manifest's AppCompat theme. */
@RunWith(RobolectricTestRunner.class)
public class BuildWiringTest {

	@Test
	public void appCompatDialogShowsWithTheManifestTheme() {
		AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
		assertEquals("Funmily", activity.getString(R.string.app_name));
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage("ok").create();
		dialog.show();
		assertTrue(dialog.isShowing());
		TextView message = dialog.findViewById(android.R.id.message);
		assertEquals("ok", message.getText().toString());
	}
}
