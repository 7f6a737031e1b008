/*
 * A round text button that opens an activity, named by target(), through an explicit intent
 * carrying the button's on-screen centre and radius. onDraw fills a circle in the given colour
 * before the text is drawn over it. Subclasses change the label, the colour and the target.
 */
package com.calsavex.funmily.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The floating remote-controller button over every screen: opens the singing controller,
 * revealed from the button.
 */
public class FloatingView extends TextView implements View.OnClickListener {

	/** Set by MyWindowManager when it adds the button */
	public LinearLayout.LayoutParams mParams;

	private final Activity activity;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FloatingView(Activity activity) {
		this(activity, "遥控", Color.rgb(0xE8, 0x43, 0x5A));
	}

	FloatingView(Activity activity, String word, int color) {
		super(activity);
		this.activity = activity;
		paint.setColor(color);
		setText(word);
		setTextColor(Color.WHITE);
		setTextSize(13);
		setGravity(Gravity.CENTER);
		setOnClickListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The circle fits the smaller side, so a view that is not square still shows a round
		// button.
		float r = Math.min(getWidth(), getHeight()) / 2f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
		super.onDraw(canvas);
	}

	/** The screen this button opens */
	protected String target() {
		return "com.calsavex.funmily.activity.RemoteControllerActivity";
	}

	@Override
	public void onClick(View v) {
		int[] at = new int[2];
		// These are the screen coordinates of the top-left corner; half the size is added below to
		// get the centre.
		getLocationOnScreen(at);
		Intent intent = new Intent().setClassName(activity, target());
		intent.putExtra("center_x", at[0] + getWidth() / 2);
		intent.putExtra("center_y", at[1] + getHeight() / 2);
		// Half the width is sent as radius, which matches the drawn circle only when the width is
		// the smaller side.
		intent.putExtra("radius", getWidth() / 2);
		activity.startActivity(intent);
	}
}
