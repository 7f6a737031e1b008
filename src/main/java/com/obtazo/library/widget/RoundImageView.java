/*
 * Shows an image with rounded corners or as a circle, with an optional border, by drawing a new
 * bitmap off the main thread. When rounding is on, each image setter stores the source in
 * bitmapRes. Once the view has a size, cutRoundImage queues the view itself on one static executor
 * shared by every instance, so cuts from all views run one at a time. run reads the source and
 * size, then takes a result from CacheImageManager.imageCache or builds one with createCircleImage
 * and drawBitmap. It then posts mainRunnable, which shows the result on the main thread;
 * isCreating, lastCutWidth and lastCutHeight decide when onSizeChanged starts a new cut.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Process;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obtazo.library.R;
import com.obtazo.library.listener.OnSizeChangedListener;
import com.obtazo.library.manager.CacheImageManager;
import com.obtazo.library.util.MainHandlerUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 圆角,圆边
 * 
 * 注意:视图大小变化时，会二次生成bitmap
 */
public class RoundImageView extends ForegroundImageView implements Runnable {
	/** 以什么大小裁剪 **/
	private int roundWidth;
	private int roundHeight;
	/** 圆边的宽度 **/
	private int strokeWidth;
	/** 是否为圆形,无视 roundWidth roundHeight **/
	private boolean isCircle;
	/** 圆边的颜色 **/
	private Integer strokeColor;
	/** 是否需要圆角,默认 **/
	private boolean isNeedRound = true;
	/** 资源文件 **/
	private Bitmap bitmapRes;
	/**
	 * Size of the last cut that run built; onSizeChanged starts a new cut only when the size
	 * differs or no result exists.
	 */
	private int lastCutWidth;
	private int lastCutHeight;
	/**
	 * True while a cut is queued or running, so cutRoundImage does not queue another;
	 * releaseDrawable and onSizeChanged clear it.
	 */
	private boolean isCreating;
	/**
	 * Destination area inset by strokeWidth on each side, filled by setRect in onSizeChanged; both
	 * the shape and the source are drawn into it.
	 */
	private final RectF rect = new RectF();
	private final Runnable mainRunnable = new Runnable() {

		@Override
		public void run() {
			if (bitmapResult != null) {
				// Goes to the super method because this class's setImageDrawable would take the
				// result as a new source and start another cut.
				RoundImageView.super.setImageDrawable(new BitmapDrawable(bitmapResult));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// On API 21 and up the rounded bitmap is also the ripple mask, so touch
					// feedback keeps the same shape.
					RoundImageView.this.setForegroundDrawable(new RippleDrawable(getResources().getColorStateList(R.color.foreground), null,
							new BitmapDrawable(bitmapResult)));
				}
			}
		}
	};
	/** 处理过的Bitmap **/
	private Bitmap bitmapResult;
	/** 只允许一个线程处理 **/
	private static final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private OnSizeChangedListener onSizeChangedListener;

	public RoundImageView(Context context) {
		this(context, null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ImageView.ScaleType.CENTER_CROP);

		if (attrs != null) {
			final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
			// When attributes are given, a missing roundWidth or roundHeight reads as -1; only a
			// view built without attributes gets the 5 dp default, e.g. 10 px at density 2.
			roundWidth = typedArray.getDimensionPixelSize(R.styleable.RoundImageView_roundWidth, -1);
			roundHeight = typedArray.getDimensionPixelSize(R.styleable.RoundImageView_roundHeight, -1);
			strokeWidth = typedArray.getDimensionPixelSize(R.styleable.RoundImageView_strokeWidth, strokeWidth);
			isCircle = typedArray.getBoolean(R.styleable.RoundImageView_isCircle, false);
			if (typedArray.hasValue(R.styleable.RoundImageView_strokeColor)) {
				strokeColor = typedArray.getColor(R.styleable.RoundImageView_strokeColor, Color.TRANSPARENT);
			}
			typedArray.recycle();
		} else {
			roundHeight = roundWidth = (int) (5 * context.getResources().getDisplayMetrics().density);
		}
	}

	/**
	 * 是否需要圆角
	 */
	public void setNeedRound(boolean isNeedRound) {
		this.isNeedRound = isNeedRound;
	}

	@Override
	public void setImageResource(int resId) {
		if (isNeedRound) {
			releaseDrawable();
			if (resId > 0) {
				bitmapRes = BitmapFactory.decodeResource(getResources(), resId);
				if (getWidth() > 0 && getHeight() > 0) {
					cutRoundImage();
				}
			} else {
				bitmapRes = null;
			}
		} else {
			super.setImageResource(resId);
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if (isNeedRound) {
			releaseDrawable();
			if (drawable instanceof BitmapDrawable) {
				// Only a BitmapDrawable is rounded; any other Drawable type (colour, vector,
				// transition) is shown as it is.
				bitmapRes = ((BitmapDrawable) drawable).getBitmap();
				if (getWidth() > 0 && getHeight() > 0) {
					cutRoundImage();
				}
			} else {
				bitmapRes = null;
				super.setImageDrawable(drawable);
			}
		} else {
			super.setImageDrawable(drawable);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		if (isNeedRound) {
			// Passing the bitmap already held does nothing, so no second cut is queued for it.
			if (bitmapRes != bm) {
				releaseDrawable();
				bitmapRes = bm;
				if (bitmapRes != null && getWidth() > 0 && getHeight() > 0) {
					cutRoundImage();
				}
			}
		} else {
			super.setImageBitmap(bm);
		}
	}

	/** 释放Drawable **/
	private void releaseDrawable() {
		// A cut still running works on the old source, so a new source may start its own cut.
		isCreating = false;
		bitmapResult = null;
		bitmapRes = null;
		super.setImageDrawable(null);
	}

	/**
	 * 裁剪圆角Bitmap
	 */
	public void cutRoundImage() {
		if (!isCreating && bitmapRes != null) {
			isCreating = true;
			// Drops a queued run of this same view before adding one, so a view does not wait in
			// the queue twice.
			threadPool.remove(this);
			threadPool.execute(this);
		}
	}

	/** 缓存名 **/
	private String getCacheName(Bitmap bitmap) {
		// Key joins the source's hashCode, the view size and both radii, e.g. 12345_200_200_10_10,
		// so the same source at another size gets its own entry.
		return new StringBuilder(32).append(bitmap.hashCode()).append("_").append(getWidth()).append("_").append(getHeight()).append("_")
				.append(roundWidth).append("_").append(roundHeight).toString();
	}

	@Override
	public void run() {
		
		//非UI线程
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		
		// Reads the field once into a local, since the main thread may replace bitmapRes while
		// this runs.
		final Bitmap bitmap = bitmapRes;
		if (bitmap == null) {
			isCreating = false;
			return;
		}
		final int w = getWidth();
		final int h = getHeight();
		if (w == 0 || h == 0) {
			isCreating = false;
			return;
		}

		// Cancels a not-yet-run post of an older result before a new one is made.
		MainHandlerUtil.removeCallbacks(mainRunnable);

		Bitmap temp = CacheImageManager.imageCache.get(getCacheName(bitmap));
		if (temp != null) {
			bitmapResult = temp;
			MainHandlerUtil.post(mainRunnable);
			isCreating = false;
			return;
		}

		// When createCircleImage returns null, isCreating stays true and later cutRoundImage calls
		// do nothing until onSizeChanged or a new source resets the flag.
		temp = createCircleImage(bitmap, w, h, true);
		if (temp != null) {
			lastCutWidth = w;
			lastCutHeight = h;
			CacheImageManager.imageCache.put(getCacheName(bitmap), temp);
			bitmapResult = temp;
			MainHandlerUtil.post(mainRunnable);
			isCreating = false;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero width or height skips the cut, but the listener is still told.
		if (w > 0 && h > 0) {
			setRect(w, h);
			final Bitmap bitmap = bitmapRes;
			if (bitmap != null) {
				// isCreating is cleared first so a run already queued or running cannot block the
				// cut for the new size.
				if (bitmapResult == null || w != lastCutWidth || h != lastCutHeight) {
					isCreating = false;
					cutRoundImage();
				}
			}
		}
		if (onSizeChangedListener != null) {
			onSizeChangedListener.sizeChanged(this, w, h, oldw, oldh);
		}
	}

	/**
	 * 设置rect
	 */
	private void setRect(int w, int h) {
		// With strokeWidth 4 and a 200x100 view, rect spans 4,4 to 196,96, leaving room for the
		// border.
		rect.left = strokeWidth;
		rect.top = strokeWidth;
		rect.right = w - strokeWidth;
		rect.bottom = h - strokeWidth;
	}

	/**
	 * 根据原图和变长绘制圆形图片
	 * 
	 * @param needStroke
	 *            是否需要圆边
	 */
	private Bitmap createCircleImage(Bitmap source, int w, int h, boolean needStroke) {

		final int wHalf = w >> 1;// 除以2倍;圆角的XY
		final int rxy;
		final int ryxy;

		final boolean isRound;
		// Circle case: isCircle on a square view, or both radii equal to half the width; e.g. w
		// 200 gives wHalf 100, a circle centred at 100,100 with radius 100 minus strokeWidth.
		if ((isCircle && w == h) || (roundWidth == roundHeight && roundWidth == wHalf)) {
			isRound = true;
			rxy = wHalf;
			ryxy = wHalf;
		} else {
			isRound = false;
			rxy = roundWidth;
			ryxy = roundHeight;
		}

		Bitmap bitmap;
		try {
			// If createBitmap throws an Exception, null is returned and run leaves nothing to
			// show.
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			return null;
		}

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		// 画雏形
		if (isRound) {
			// The shape is drawn opaque first; with SRC_IN the source then lands only on its
			// pixels, so everything outside the shape stays transparent.
			canvas.drawCircle(wHalf, wHalf, wHalf - strokeWidth, paint);
		} else {
			canvas.drawRoundRect(rect, rxy - strokeWidth, ryxy - strokeWidth, paint);
		}

		// 图片合成效果
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// 画原Bitmap
		drawBitmap(source, strokeWidth, canvas, paint);

		// The border is drawn over the shape's edge in normal mode with STROKE style, in
		// strokeColor or white when none is set.
		if (needStroke && strokeWidth > 0) {
			if (strokeColor != null) {// 画描边
				paint.setColor(strokeColor);
			} else {
				paint.setColor(Color.WHITE);
			}
			paint.setStrokeWidth(strokeWidth);
			paint.setStyle(Paint.Style.STROKE);
			paint.setXfermode(null);
			if (isRound) {
				canvas.drawCircle(wHalf, wHalf, wHalf - strokeWidth, paint);
			} else {
				canvas.drawRoundRect(rect, rxy - strokeWidth, ryxy - strokeWidth, paint);
			}
		}

		return bitmap;
	}

	private void drawBitmap(Bitmap bitmap, int strokeWidth, Canvas canvas, Paint paint) {

		final Rect src;
		final int bw = bitmap.getWidth();
		final int bh = bitmap.getHeight();
		int subBH;
		int subBW;
		int center;

			// Crops the source around its centre to the canvas aspect ratio; multiple is the
			// canvas ratio divided by the source ratio.
			final float cceWH = (float) canvas.getWidth() / (float) canvas.getHeight();
			final float bceWH = (float) bw / (float) bh;
			final float multiple = cceWH / bceWH;
			// Within 10 percent either way the whole source is stretched into rect with no crop.
			if (multiple < 1.1F && multiple > 0.9F) {
				src = null;
			} else {
				if (multiple > 1) {
					// Wider canvas: e.g. canvas 200x100 (ratio 2) and source 100x100 give multiple
					// 2, subBH 50 and center 25, so rows 25 to 75 are used.
					subBH = (int) (bw / cceWH);
					center = (bh - subBH) >> 1;
					src = new Rect(0, center, bw, subBH + center);
				} else {
					// Taller canvas: canvas 100x200 (ratio 0.5) and source 100x100 give subBW 50
					// and center 25, so columns 25 to 75 are used.
					subBW = (int) (bh * cceWH);//高度除以和canvas宽高比得到宽度
					center = (bw - subBW) >> 1;
					src = new Rect(center, 0, subBW + center, bh);
				}

		}

		// 画原图
		canvas.drawBitmap(bitmap, src, rect, paint);
	}

	/** 设置圆角的宽度 **/
	public void setRoundWidth(int roundWidth) {
		// These setters only store values; they take effect at the next cut, such as one started
		// by a new source or a size change.
		this.roundWidth = roundWidth;
	}

	/** 设置圆角的高度 **/
	public void setRoundHeight(int roundHeight) {
		this.roundHeight = roundHeight;
	}

	/** ViewWidth必须等于ViewHeight才有效 **/
	public void setIsCircle(boolean isCircle) {
		this.isCircle = isCircle;
	}

	/** 设置圆边的颜色 **/
	public void setStrokeColor(Integer strokeColor) {
		this.strokeColor = strokeColor;
	}

	/** 设置圆边的宽度 **/
	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
		this.onSizeChangedListener = onSizeChangedListener;
	}
}
