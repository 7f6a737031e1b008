/*
 * AsyncImageManager calls onLoadBegin at once when a load is asked, before any cache check, and
 * later calls onLoadFinish with the result.
 */
package com.obtazo.library.listener;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Progress of an asynchronous image load.
 */
public interface AsyncImageListener {

    void onLoadBegin();

    /**
     * Called on the main thread after the bitmap (null when loading failed) was set on the view;
     * returns whether the listener handled the result.
     */
    boolean onLoadFinish(ImageView imageView, Bitmap bitmap);
}
