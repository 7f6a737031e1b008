/*
 * Sets a plain red ColorDrawable on a RoundImageView and checks that getDrawable returns that very
 * object. This shows the view keeps a colour as it is instead of swapping in a rounded copy.
 */
package com.obtazo.library.widget;

import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoundImageViewTest {

	@Test
	public void aColourIsShownUnrounded() {
		RoundImageView view = new RoundImageView(Robolectric.setupActivity(Activity.class));
		ColorDrawable colour = new ColorDrawable(Color.RED);
		view.setImageDrawable(colour);
		assertSame(colour, view.getDrawable());
	}
}
