/*
 * Draws a spinner drawable centred on a host view, and the host must drive it by calling draw from
 * its own draw and invalidating each frame. The constructor picks a size, 40dip by default, and a
 * drawable: the platform's indeterminate spinner while res is 0, otherwise that resource.
 * startAnimation marks it running, places it at once or after layout, and makes the host draw.
 * stopAnimation clears the flag and restores the host's willNotDraw. An Animatable drawable is
 * started once on the first draw, while any other drawable is rotated by elapsed time over
 * duration.
 */
package com.obtazo.library.widget.progress;

import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;

import com.obtazo.library.R;
import com.obtazo.library.interfaces.BlankInterface;
import com.obtazo.library.util.DipUtil;

public final class MyProgressBar {
	/**
	 * One full turn in milliseconds, used only for drawables that are not Animatable.
	 */
	private int duration = 1000;
	private int width, height, left, top;

	private Drawable mIndeterminateDrawable;

	private boolean isAnimationDrawable;

	private boolean isStart;

	private boolean mShouldStartAnimationDrawable;

	private long startTime;

	/**
	 * Rotation pivot at the spinner's centre.
	 */
	private int px, py;

	private View view;

	private boolean oldWillNotDraw;

	public MyProgressBar(View view) {
		this(view, 0, 0);
	}

	public MyProgressBar(View view, int width, int height) {
		this.view = view;
		// If either size is zero, both become 40dip, so the spinner is square.
		if (width == 0 || height == 0) {
			width = DipUtil.getIntDip(40);
			height = width;
		}
		this.width = width;
		this.height = height;
		// A right shift by one halves, rounding down: a width of 41 gives a pivot of 20.
		this.px = this.width >> 1;
		this.py = this.height >> 1;

		if (res == 0) {
			// A throwaway ProgressBar of the default style supplies the platform spinner drawable.
			mIndeterminateDrawable = new ProgressBar(view.getContext(), null, android.R.attr.progressBarStyle).getIndeterminateDrawable();
			mIndeterminateDrawable.setBounds(0, 0, width, height);
		} else {
			// This branch loads the chosen resource and sizes it to the spinner.
			mIndeterminateDrawable = view.getResources().getDrawable(res);
			mIndeterminateDrawable.setBounds(0, 0, width, height);
		}
	}

	public void startAnimation() {
		if (mIndeterminateDrawable instanceof Animatable) {
			// The actual start waits for the first draw, which then clears this flag.
			this.mShouldStartAnimationDrawable = true;
			this.isAnimationDrawable = true;
		} else {
			this.isAnimationDrawable = false;
		}

		if (!isStart) {
			// -1 tells draw to record the start time on its next call.
			this.startTime = -1;
			this.isStart = true;
		}

		// It is placed now if either size is known; otherwise the listener waits for both sizes,
		// removes itself and never blocks drawing.
		if (view.getWidth() > 0 || view.getHeight() > 0) {
			setProgressBarLocation();
		} else {
			// Wait until the view is laid out before positioning the spinner
			view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					if (view.getWidth() > 0 && view.getHeight() > 0) {
						view.getViewTreeObserver().removeOnPreDrawListener(this);
						setProgressBarLocation();
					}
					return true;
				}
			});
		}

		oldWillNotDraw = view.willNotDraw();
		// A view that will not draw skips its own drawing, which would leave the spinner
		// unpainted.
		view.setWillNotDraw(false);
		view.postInvalidate();
	}

	private void setProgressBarLocation() {
		// Horizontally centred: a 400 px host and a 40 px spinner give left 180.
		left = (view.getWidth() - getWidth()) >> 1;
		if (view instanceof BlankInterface) {
			BlankInterface b = (BlankInterface) view;
			// Centred in the part between the blank header and footer: height 600, header 100,
			// footer 50 and spinner 40 give (450 - 40) / 2 + 100 = 305.
			top = (((view.getHeight() - b.getBlankHeaderHeight() - b.getBlankFooterHeight()) - getHeight()) >> 1) + b.getBlankHeaderHeight();
		} else {
			top = (view.getHeight() - getHeight()) >> 1;
		}
	}

	public void stopAnimation() {
		isStart = false;
		view.setWillNotDraw(oldWillNotDraw);
	}

	public void draw(Canvas canvas, int addLeft, int addTop) {
		if (!isStart) return;

		Drawable d = mIndeterminateDrawable;
		if (d != null) {
			canvas.save();
			canvas.translate(left + addLeft, top + addTop);

			if (isAnimationDrawable) {
				if (mShouldStartAnimationDrawable && d instanceof Animatable) {
					((Animatable) d).start();
					mShouldStartAnimationDrawable = false;
				}
				d.draw(canvas);
			} else {
				if (startTime == -1) {
					startTime = System.currentTimeMillis();
					d.draw(canvas);
				} else {
					// Whole degrees from the elapsed time: 1250 ms with duration 1000 gives 360 *
					// 250 / 1000 = 90. A duration of 0 would make the modulo throw.
					canvas.rotate((360L * ((System.currentTimeMillis() - startTime) % duration)) / duration, px, py);
					d.draw(canvas);
				}
			}
			canvas.restore();
		}
	}

	public int getLeft() {
		return left;
	}

	/**
	 * The next setProgressBarLocation overwrites this.
	 */
	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public boolean isStart() {
		return isStart;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getDuration() {
		return duration;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Read by each constructor call, and 0 selects the platform spinner.
	 */
	public static int res;

	public static void setRes(int res) {
	}

}
