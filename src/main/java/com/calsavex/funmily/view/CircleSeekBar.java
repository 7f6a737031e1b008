package com.calsavex.funmily.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress (0-100).
 */
public class CircleSeekBar extends View {

	private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private float progress;

	public CircleSeekBar(Context context) {
		this(context, null);
	}

	public CircleSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float w = 4 * context.getResources().getDisplayMetrics().density;
		track.setStyle(Paint.Style.STROKE);
		track.setStrokeWidth(w);
		track.setColor(Color.argb(0x55, 0xFF, 0xFF, 0xFF));
		bar.setStyle(Paint.Style.STROKE);
		bar.setStrokeWidth(w);
		bar.setStrokeCap(Paint.Cap.ROUND);
		bar.setColor(Color.rgb(0xE8, 0x43, 0x5A));
	}

	public void setProgress(float progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	/** The angle of the progress head, clockwise from the top */
	public float getDegress() {
		return progress * 3.6f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float half = track.getStrokeWidth() / 2;
		oval.set(half, half, getWidth() - half, getHeight() - half);
		canvas.drawArc(oval, 0, 360, false, track);
		canvas.drawArc(oval, -90, getDegress(), false, bar);
	}
}
