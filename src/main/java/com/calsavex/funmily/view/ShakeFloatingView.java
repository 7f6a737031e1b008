/*
 * Reuses FloatingView's round button with its own label and colour, and opens a different activity
 * named in target().
 */
package com.calsavex.funmily.view;

import android.app.Activity;
import android.graphics.Color;

/**
 * The floating "shake for a gift" button, shown while the box's K-song app runs.
 */
public class ShakeFloatingView extends FloatingView {

	public ShakeFloatingView(Activity activity) {
		super(activity, "摇一摇", Color.rgb(0xFF, 0xB3, 0x00));
	}

	@Override
	protected String target() {
		return "com.calsavex.funmily.activity.ShakeActivity";
	}
}
