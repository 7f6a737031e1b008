/*
 * Robolectric shadow for WebView that lets the view take real sizes during layout. onMeasure sets
 * the measured size straight from the size part of each MeasureSpec. setFrame uses View's own
 * setFrame through a @Direct reflector, bypassing shadows, so the bounds are actually stored and a
 * laid-out preview has a nonzero width and height.
 */
package com.calsavex.funmily.activity.photoalbum;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** A WebView that takes the size its parent gives it, as on a phone (Robolectric's stays 0 x 0). */
@Implements(WebView.class)
public class SizedWebView extends ShadowWebView {

	@RealObject
	private WebView real;

	@Implementation
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Whatever the spec mode, the spec's size is used, so a spec with size 0 still gives 0.
		reflector(Sizes.class, real).setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), View.MeasureSpec.getSize(heightSpec));
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return reflector(Sizes.class, real).setFrame(left, top, right, bottom);
	}

	@ForType(View.class)
	interface Sizes {
		void setMeasuredDimension(int width, int height);

		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}
}
