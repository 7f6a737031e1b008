/*
 * Keeps at most one deferred load per ImageView, in insertion order, with the row position it was
 * bound for. Binding the same recycled view again while locked replaces its runnable and position.
 * Unlocked, requests go straight to AsyncImageManager.load. No synchronization is used, so lock,
 * unlock and the prepare calls belong on the main thread like the loads they start.
 */
package com.obtazo.library.manager;

import android.widget.ImageView;

import com.obtazo.library.listener.AsyncImageListener;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Image loading for the rows of one list: while the list scrolls (lock) the rows' loads wait,
 * and unlock loads those of the rows then visible.
 */
public class AsyncListImageManager {

    /**
     * Set by lock() when scrolling starts and cleared at the start of unlock().
     */
    private boolean locked;
    private final Map<ImageView, Runnable> waiting = new LinkedHashMap<ImageView, Runnable>();
    private final Map<ImageView, Integer> positions = new LinkedHashMap<ImageView, Integer>();

    public AsyncListImageManager() {
    }

    /**
     * @param scanWH decode at the view's current size
     * @param dir    where remote images are kept, null for the cache directory
     */
    public void prepareLoadImageThread(int position, final String url, final int w, final int h, final ImageView view,
                                       final int errorRes, final boolean scanWH, final AsyncImageListener listener,
                                       final File dir) {
        if (view == null) {
            return;
        }
        if (!locked) {
            AsyncImageManager.load(view, url, w, h, errorRes, listener, scanWH, dir);
            return;
        }
        // Recorded now rather than at unlock, so a load already running for this recycled view
        // drops its result.
        AsyncImageManager.expect(view, url);
        // The placeholder is shown at once, so a recycled row does not keep its old image while
        // waiting.
        if (errorRes != 0) {
            view.setImageResource(errorRes);
        }
        // put replaces any earlier pending load for this view, so only the latest binding can run.
        waiting.put(view, new Runnable() {
            @Override
            public void run() {
                AsyncImageManager.load(view, url, w, h, errorRes, listener, scanWH, dir);
            }
        });
        positions.put(view, position);
    }

    public void prepareLoadImageThread(int position, String url, ImageView view, int errorRes,
                                       AsyncImageListener listener) {
        prepareLoadImageThread(position, url, 0, 0, view, errorRes, false, listener, null);
    }

    public void lock() {
        locked = true;
    }

    /**
     * Loads the waiting rows among first .. first + count - 1 and drops the others.
     */
    public void unlock(int first, int count) {
        locked = false;
        // Every waiting key also has a position, because both maps are filled together, so
        // unboxing below never meets null.
        for (Map.Entry<ImageView, Runnable> e : waiting.entrySet()) {
            int p = positions.get(e.getKey());
            // For example, first = 10 and count = 5 runs the rows bound at 10 to 14. A view last
            // bound at 9 is skipped and keeps its placeholder.
            if (p >= first && p < first + count) {
                // locked is already false, so a listener that calls back into
                // prepareLoadImageThread goes straight to load and cannot change waiting during
                // this loop.
                e.getValue().run();
            }
        }
        // Skipped rows are forgotten and load only when the adapter binds them again.
        waiting.clear();
        positions.clear();
    }
}
