/*
 * Draws a progress ring. setProgress clamps and stores the value, then invalidate leads to onDraw,
 * which paints a faint full circle, an arc of getDegress degrees and a filled dot at the arc's
 * end. Stroke and dot sizes scale with screen density, and the ring fits the smaller side of the
 * view.
 */
package com.calsavex.funmily.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to 100, with a dot at its head.
 */
public class CircleSeekBar extends View {
	private static final float MAX_PROGRESS = 100;
	private static final int TRACK_COLOR = 0x33FFFFFF;
	private static final int PROGRESS_COLOR = 0xFFFF6A5C;

	private float progress;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public CircleSeekBar(Context context) {
		super(context);
	}

	public CircleSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setProgress(float progress) {
		// Clamps to 0..100, so 150 becomes 100 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(progress, MAX_PROGRESS));
		invalidate();
	}

	/** Angle of the head in degrees clockwise from the top, 0..360. */
	public float getDegress() {
		// Progress 25 gives 25*360/100 = 90 degrees.
		return progress * 360 / MAX_PROGRESS;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float density = getResources().getDisplayMetrics().density;
		float stroke = 3 * density;
		float dot = 5 * density;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The dot radius is subtracted so the dot at the head stays inside the view.
		float radius = Math.min(getWidth(), getHeight()) / 2f - dot;
		// A view too small to hold the dot draws nothing.
		if (radius <= 0) {
			return;
		}
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(TRACK_COLOR);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setColor(PROGRESS_COLOR);
		canvas.drawArc(oval, -90, getDegress(), false, paint);
		// Canvas angles run clockwise from the +x axis, so subtracting 90 puts 0 at the top to
		// match the arc's -90 start; at 90 degrees the dot sits at (cx+radius, cy).
		double angle = Math.toRadians(getDegress() - 90);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), dot, paint);
	}
}
