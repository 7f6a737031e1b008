package com.obtazo.library.widget.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obtazo.library.R;

/**
 * Ring that fills clockwise from the top as progress goes from 0 to maxProgress.
 */
public class CircleProgressView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int maxProgress = 100;
	private int progress;

	public CircleProgressView(Context context) {
		super(context);
	}

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
		postInvalidate();
	}

	public void setProgerss(int progress) {
		this.progress = progress;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = 3 * getResources().getDisplayMetrics().density;
		float half = stroke / 2;
		oval.set(getPaddingLeft() + half, getPaddingTop() + half, getWidth() - getPaddingRight() - half,
				getHeight() - getPaddingBottom() - half);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(getResources().getColor(R.color.obtazo_progress_track));
		canvas.drawOval(oval, paint);
		if (maxProgress > 0 && progress > 0) {
			paint.setColor(getResources().getColor(R.color.obtazo_progress));
			canvas.drawArc(oval, -90, 360f * Math.min(progress, maxProgress) / maxProgress, false, paint);
		}
	}
}
