/*
 * Receives the view with its new and old horizontal and vertical scroll offsets.
 */
package com.obtazo.library.listener;

import android.view.View;

/**
 * Scroll position changes of a scroll view.
 */
public interface OnScrollListener {

    void onScroll(View view, int l, int t, int oldl, int oldt);
}
