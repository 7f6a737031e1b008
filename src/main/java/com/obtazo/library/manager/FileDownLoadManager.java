/*
 * Every download overload ends in start(), which fixes the target file and whether a finished
 * earlier copy may be reused. It clears any pending stop for the url and runs load() on a pool
 * thread or inline, depending on the caller's looper. load() checks the url's DownloadInfo row and
 * streams the response into a per-thread part file, checking the shared stopped set after each
 * chunk. It then renames the part file onto the target and marks the row finished. Every observer
 * call is posted to the main thread.
 */
package com.obtazo.library.manager;

import android.os.Looper;

import com.obtazo.library.dbhelper.DownloadInfoDbHelper;
import com.obtazo.library.model.DownloadInfo;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.MainHandlerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads files over HTTP. Called on the main thread a download runs on a pool thread and the
 * target file is returned at once; called on another thread it runs there and returns when done.
 * The file appears under its name only when complete. Observers hear on the main thread. Each
 * download is recorded in the DownloadInfo table.
 */
public final class FileDownLoadManager {

    /**
     * Urls whose download was asked to stop.
     */
    private static final Set<String> stopped = Collections.synchronizedSet(new HashSet<String>());

    private FileDownLoadManager() {
    }

    /**
     * Downloads to FileUtil.urlToFilename(url) unless a complete copy is there.
     */
    public static File download(String url) {
        return download(url, false, null);
    }

    /**
     * Downloads to FileUtil.urlToFilename(url); without overwrite a complete earlier download there
     * is used as it is.
     */
    public static File download(String url, boolean overwrite, DownloadObserver observer) {
        // overwrite is inverted into start's reuse flag. Reuse also needs the stored row to name
        // this path and the file's current length.
        return start(url, new File(FileUtil.urlToFilename(url)), !overwrite, observer);
    }

    public static File download(String url, String savePath, DownloadObserver observer) {
        // reuse is false, so even a complete file at savePath is downloaded again.
        return start(url, new File(savePath), false, observer);
    }

    /**
     * Downloads into dir, under fileName or (null) the url's own file name.
     */
    public static File download(String url, String fileName, String dir, DownloadObserver observer) {
        // A query string is cut from the name, for example "pic.png?size=2" becomes "pic.png";
        // this applies to a given fileName too.
        String name = fileName != null ? fileName : FileUtil.getFilename(url);
        int q = name.indexOf('?');
        return start(url, new File(dir, q >= 0 ? name.substring(0, q) : name), false, observer);
    }

    /**
     * Stops a running download of the url; its observer is not told.
     */
    public static void stopDownload(String url) {
        // The transfer loop consumes the flag when it sees it, so only one of several concurrent
        // transfers of the url stops. A flag left for a url not downloading is cleared by its next
        // start.
        stopped.add(url);
    }

    private static File start(final String url, final File target, final boolean reuse, final DownloadObserver observer) {
        // Clears a stale flag so an earlier stopDownload does not abort this new transfer.
        stopped.remove(url);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadPoolManager.cacheExecute(new Runnable() {
                @Override
                public void run() {
                    load(url, target, reuse, observer);
                }
            });
        } else {
            load(url, target, reuse, observer);
        }
        // Called from the main thread this returns before the file exists; wait for
        // onDownloadFinish before reading it.
        return target;
    }

    private static void load(final String url, final File target, boolean reuse, final DownloadObserver observer) {
        // A new helper for each load, closed in the outer finally on every path, including the
        // early returns.
        DownloadInfoDbHelper db = new DownloadInfoDbHelper();
        try {
            DownloadInfo info = db.queryOne(url);
            // Reuse needs a finished row for this exact path with a matching file length. For
            // example, a row of 5000 bytes with a 4000-byte file on disk leads to a fresh
            // download.
            if (reuse && info != null && info.finished && target.getPath().equals(info.filePath)
                    && target.length() == info.totalSize) {
                finish(url, target, observer);
                return;
            }
            info = new DownloadInfo(url, target.getPath());
            // its own part file: two loads of one url at once (a list binding a row twice) don't clobber each other
            File tmp = new File(target.getPath() + "." + Thread.currentThread().getId() + ".tmp");
            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // 15 s to connect and 30 s for each read; a timeout ends up in the IOException
                // branch.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                int code = conn.getResponseCode();
                // Any status outside 200 to 299 is reported with that code. No part file exists
                // yet, so there is nothing to remove.
                if (code < 200 || code >= 300) {
                    fail(url, code, "HTTP " + code, observer);
                    return;
                }
                // -1 when the server gives no length, which turns off progress reports below.
                final int size = conn.getContentLength();
                info.totalSize = size;
                // The row is saved with the announced size before any bytes are written.
                db.saveOrUpdate(info, false);
                MainHandlerUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        if (observer != null) {
                            observer.onDownloadStart(url, size);
                        }
                    }
                });
                // A bare relative name has no parent, and then no directory is created.
                if (target.getParentFile() != null) {
                    target.getParentFile().mkdirs();
                }
                in = conn.getInputStream();
                out = new FileOutputStream(tmp);
                byte[] buf = new byte[8192];
                long done = 0;
                int percent = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    // The flag is checked only after a chunk arrives. The partial data is deleted,
                    // the row stays unfinished, and the observer hears nothing more.
                    if (stopped.remove(url)) {
                        out.close();
                        out = null;
                        tmp.delete();
                        return;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    // done is long, so done * 100 cannot overflow. With size 2000 and 300 bytes
                    // done the percent is 15; a post is made only when the whole percent changes,
                    // so there are at most 100.
                    if (size > 0 && (int) (done * 100 / size) != percent) {
                        percent = (int) (done * 100 / size);
                        final int p = percent;
                        MainHandlerUtil.post(new Runnable() {
                            @Override
                            public void run() {
                                if (observer != null) {
                                    observer.onDownloadInProgress(url, p);
                                }
                            }
                        });
                    }
                }
                // Closed before renaming so every byte is flushed; nulled so the finally block
                // does not close it again.
                out.close();
                out = null;
                // File.renameTo onto an existing file is platform-dependent, so the old copy is
                // removed first.
                if (target.exists()) {
                    target.delete();
                }
                if (!tmp.renameTo(target)) {
                    fail(url, -1, "cannot write " + target, observer);
                    return;
                }
                // Stores the real length, which is what the reuse check compares, even when the
                // server sent none.
                info.totalSize = target.length();
                info.finished = true;
                db.saveOrUpdate(info, false);
                finish(url, target, observer);
            } catch (IOException e) {
                e.printStackTrace();
                tmp.delete();
                fail(url, -1, String.valueOf(e.getMessage()), observer);
            } finally {
                // Streams and connection are released on every path, including the stop and
                // failure returns.
                FileUtil.close(in);
                FileUtil.close(out);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } finally {
            db.close();
        }
    }

    private static void finish(final String url, final File file, final DownloadObserver observer) {
        MainHandlerUtil.post(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.onDownloadFinish(url, file);
                }
            }
        });
    }

    private static void fail(final String url, final int code, final String msg, final DownloadObserver observer) {
        // code is the HTTP status for a rejected response and -1 for I/O and rename failures.
        MainHandlerUtil.post(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.onDownloadFail(url, code, msg);
                }
            }
        });
    }

    /**
     * Hears a download on the main thread.
     */
    public static abstract class DownloadObserver {

        /**
         * @param size bytes, -1 when the server does not say
         */
        public void onDownloadStart(String url, int size) {
        }

        /**
         * @param progress percent done
         */
        public void onDownloadInProgress(String url, int progress) {
        }

        /**
         * The only callback an observer must implement; file is the same target start() returned.
         */
        public abstract void onDownloadFinish(String url, File file);

        /**
         * Does nothing by default, so an observer that does not override it never learns of
         * failures.
         */
        public void onDownloadFail(String url, int code, String msg) {
        }
    }
}
