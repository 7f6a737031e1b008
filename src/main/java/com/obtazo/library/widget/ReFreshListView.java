package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pull-to-refresh list with a load-more footer that the app's screens use; the behaviour is
 * LoadMoreReFreshOverScrollListView's.
 */
public class ReFreshListView extends LoadMoreReFreshOverScrollListView {

	public ReFreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ReFreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReFreshListView(Context context) {
		super(context);
	}
}
