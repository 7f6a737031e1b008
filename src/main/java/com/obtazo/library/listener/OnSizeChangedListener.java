/*
 * Receives the resized view with its new and old width and height.
 */
package com.obtazo.library.listener;

import android.view.View;

public interface OnSizeChangedListener {

    void sizeChanged(View view, int w, int h, int oldw, int oldh);
}
