/*
 * All public entry points end in load(). It reports the start, records the url in the weak
 * view-to-url map, and deals with empty urls and cache hits on the calling thread. Otherwise it
 * shows the placeholder and decodes on a pool thread, and the result is posted back through
 * MainHandlerUtil. A posted result is applied only if its url still matches the view's map entry,
 * and show() clears that entry once it applies one. AsyncListImageManager uses expect() and load()
 * to hold back row loads while a list scrolls.
 */
package com.obtazo.library.manager;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.obtazo.library.listener.AsyncImageListener;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.MainHandlerUtil;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews off the main thread: remote images are downloaded once to
 * FileUtil.urlToFilename(url), decoded through CacheImageManager (memory cache, sampled to w x h;
 * 0 x 0 = screen size). A view shows defaultRes while loading, when the url is empty and when
 * loading fails; only the last url asked for a view is set on it. Call on the main thread.
 */
public final class AsyncImageManager {

    /**
     * The last url asked for each view.
     */
    private static final Map<ImageView, String> latest = new WeakHashMap<ImageView, String>();

    private AsyncImageManager() {
    }

    public static void downloadAsync(ImageView view, String url) {
        // A defaultRes of 0 means no placeholder: load and show skip setImageResource whenever it
        // is 0.
        downloadAsync(view, url, 0);
    }

    public static void downloadAsync(ImageView view, String url, int defaultRes) {
        load(view, url, 0, 0, defaultRes, null, false, null);
    }

    public static void downloadAsync(ImageView view, String url, int w, int h, int defaultRes) {
        load(view, url, w, h, defaultRes, null, false, null);
    }

    /**
     * @param scanWH decode at the view's current size
     */
    public static void downloadAsync(ImageView view, String url, int defaultRes, AsyncImageListener listener,
                                     boolean scanWH) {
        // With scanWH the 0 x 0 here is replaced by the view's size at call time; a view not yet
        // laid out still reports 0 x 0.
        load(view, url, 0, 0, defaultRes, listener, scanWH, null);
    }

    public static void loadFromSdcard(ImageView view, String path) {
        loadFromSdcard(view, path, 0, 0);
    }

    public static void loadFromSdcard(ImageView view, String path, int w, int h) {
        // No placeholder for local files. A local path is not remote, so it serves directly as
        // both the cache key and the file to decode.
        load(view, path, w, h, 0, null, false, null);
    }

    /**
     * Marks url as the one the view waits for, so earlier loads for the view are dropped.
     */
    static void expect(ImageView view, String url) {
        // Used while a list is scrolling, when the real load is put off: a result already in
        // flight for a recycled view then sees a different url and is dropped.
        latest.put(view, url);
    }

    /**
     * @param dir where remote images are kept, null for the cache directory
     */
    static void load(final ImageView view, final String url, int w, int h, final int defaultRes,
                     final AsyncImageListener listener, boolean scanWH, final File dir) {
        // A null view gets no listener calls at all.
        if (view == null) {
            return;
        }
        if (listener != null) {
            // Begin is reported before the empty-url and cache checks. Finish is skipped for a
            // background load whose url is no longer the view's entry in latest when it completes.
            listener.onLoadBegin();
        }
        // Recorded before any early return, so a slower earlier load for this view sees a
        // different url and is discarded.
        latest.put(view, url);
        // Null and empty urls show defaultRes, or leave the view as it is when that is 0, and
        // finish with a null bitmap.
        if (url == null || url.length() == 0) {
            show(view, null, defaultRes, listener);
            return;
        }
        if (scanWH) {
            w = view.getWidth();
            h = view.getHeight();
        }
        final int width = w;
        final int height = h;
        // A cache hit on the calling thread is shown at once without using the pool. For remote
        // urls the key is the download target path, not the url.
        Bitmap cached = CacheImageManager.getImageFromCache(localPath(url, dir), w, h, null);
        if (cached != null) {
            show(view, cached, defaultRes, listener);
            return;
        }
        // The placeholder stays while the pool thread works, unless a cache hit or a newer request
        // replaces it.
        if (defaultRes != 0) {
            view.setImageResource(defaultRes);
        }
        ThreadPoolManager.cacheExecute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(url, width, height, dir);
                MainHandlerUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        // url is non-null here because empty urls returned early. A null entry,
                        // removed by show() after an earlier result, or a newer url drops this
                        // bitmap.
                        if (url.equals(latest.get(view))) {
                            show(view, bitmap, defaultRes, listener);
                        }
                    }
                });
            }
        });
    }

    private static void show(ImageView view, Bitmap bitmap, int defaultRes, AsyncImageListener listener) {
        // Removes the entry once a result is applied; WeakHashMap also drops entries for views
        // that have been collected.
        latest.remove(view);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else if (defaultRes != 0) {
            view.setImageResource(defaultRes);
        }
        if (listener != null) {
            // The listener's return value is ignored here.
            listener.onLoadFinish(view, bitmap);
        }
    }

    private static boolean isRemote(String url) {
        // Only these three schemes count as remote; any other string is used as a local file path.
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://");
    }

    private static String localPath(String url, File dir) {
        return isRemote(url) ? FileUtil.urlToFilename(url, dir) : url;
    }

    private static Bitmap loadBitmap(String url, int w, int h, File dir) {
        String path = localPath(url, dir);
        // This runs on a pool thread, not the main looper, so FileDownLoadManager transfers inline
        // and returns when done. An existing file is used as is, since downloads appear under
        // their name only when complete.
        if (isRemote(url) && !new File(path).exists()) {
            FileDownLoadManager.download(url, path, null);
        }
        // Still missing after the download means it failed or was stopped; null makes show fall
        // back to defaultRes.
        if (!new File(path).exists()) {
            return null;
        }
        return CacheImageManager.getImage(path, w, h);
    }
}
