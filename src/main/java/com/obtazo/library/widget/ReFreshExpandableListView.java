package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pull-to-refresh expandable list that the app's screens use; the behaviour is
 * ReFreshOverScrollExpandableListView's.
 */
public class ReFreshExpandableListView extends ReFreshOverScrollExpandableListView {

	public ReFreshExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ReFreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReFreshExpandableListView(Context context) {
		super(context);
	}
}
