/*
 * Hands out its underlying View and accepts touch listeners in addition to its own handling.
 */
package com.obtazo.library.interfaces;

import android.view.View;

/**
 * A scrolling view that takes extra touch listeners (used for nested scrolling).
 */
public interface ScrollableView {

    View getView();

    void addOnTouchListener(View.OnTouchListener onTouchListener);
}
