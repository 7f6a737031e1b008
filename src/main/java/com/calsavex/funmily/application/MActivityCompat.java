/*
 * Supplies the app's activity hooks to the library and forwards each created activity to
 * ActivityMgr. init() sets the shared instance that getInstance() casts, so init() must run first.
 */
package com.calsavex.funmily.application;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.obtazo.library.abs.AbsActivityCompat;
import com.obtazo.library.interfaces.ActivityInterface;

public final class MActivityCompat extends AbsActivityCompat
{
	public static void init()
	{
		instance = new MActivityCompat();
	}

	public static final MActivityCompat getInstance()
	{
		return (MActivityCompat) instance;
	}

	@Override
	public void onCreate(ActivityInterface a, Bundle b)
	{
		ActivityMgr.getInstance().onCreate(a);
	}

	@Override
	public void onSetContentView(ActivityInterface a)
	{
	}

	public static final class MyFrameLayout extends FrameLayout
	{
		public MyFrameLayout(Context context)
		{
			super(context);
		}

		@Override
		protected boolean fitSystemWindows(Rect insets)
		{
			// Below Lollipop, turns the bottom system inset into a bottom margin and asks for
			// layout only when the margin changes. Returning true marks the insets as consumed on
			// every version.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
			{

				int bottom = insets.bottom;
				LayoutParams layoutParams = (LayoutParams) getLayoutParams();
				if (layoutParams.bottomMargin != bottom)
				{
					layoutParams.bottomMargin = bottom;
					requestLayout();
				}
			}
			return true;
		}
	}
}
