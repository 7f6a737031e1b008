/*
 * Loads bitmaps from local files, mapping remote URLs to local file names through FileUtil, and
 * keeps decoded results in a process-wide LruCache. getImage checks memory first and otherwise
 * decodes the file, retrying with coarser sample sizes up to ten times and deleting a file that
 * never decodes. Memory entries are keyed by path plus requested width and height. Files over 1
 * MiB that are shrunk are also saved as a JPEG next to the original under that same key string, so
 * later loads skip the full file. A width and height of both zero means screen-sized and never
 * touches the memory cache.
 */
package com.obtazo.library.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 大数据图片缓存，防OOM
 */
public final class CacheImageManager {

    /**
     * Shared by every caller; its budget and entry sizes are counted in bytes through sizeOf.
     */
    public static final LruCache<String, Bitmap> imageCache;

    static {
        // maxMemory is cast to int and shifted right by 3, an eighth of the heap; a 256 MB heap
        // gives a 32 MB budget.
        final int memClass = (int) Runtime.getRuntime().maxMemory() >> 3;

        imageCache = new LruCache<String, Bitmap>(memClass) {


            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Row bytes times rows gives the pixel memory; a 100x50 ARGB_8888 bitmap counts
                // 400 * 50 = 20000.
                return value.getRowBytes() * value.getHeight();
            }

            // Removed bitmaps are only dropped from the map, not recycled.
            @Override
            protected void entryRemoved(boolean evicted, String key,
                                        Bitmap oldValue, Bitmap newValue) {

            }
        };
    }

    public static Bitmap getImage(String url, int width, int height) {
        return getImage(url, width, height, null);
    }

    /**
     * 获取图片
     *
     * @param url             图片Url
     * @param width           图片宽度
     * @param height          图片高度
     * @param parentDirectory 网络图片对应本地文件所在目录
     * @return
     */
    public static Bitmap getImage(String url, int width, int height, File parentDirectory) {
        // Mapped here once; the helpers repeat the same prefix check so they can also be called
        // directly with a URL.
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://")) {
            url = FileUtil.urlToFilename(url, parentDirectory);
        }

        Bitmap bitmap = getImageFromCache(url, width, height, parentDirectory);
        if (bitmap == null) {
            return getImageFromExternalStorage(url, width, height, parentDirectory);
        }

        return bitmap;
    }

    public static Bitmap getImageFromCache(String url, int width, int height, File parentDirectory) {
        // With both dimensions zero there is no memory lookup; otherwise the key is
        // path_width_height, so "/sd/a.jpg" at 200x100 looks up "/sd/a.jpg_200_100".
        if (width != 0 || height != 0) {
            if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://")) {
                url = FileUtil.urlToFilename(url, parentDirectory);
            }

            String wrapUrl = getUrl(url, width, height);

            Bitmap bitmap = imageCache.get(wrapUrl);// 取缓存

            if (bitmap != null) {
                return bitmap;
            }
        }

        return null;
    }

    public static Bitmap getImageFromExternalStorage(String url, int width, int height, File parentDirectory) {
        Bitmap bitmap = null;

        // 取SDCard
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://")) {
            url = FileUtil.urlToFilename(url, parentDirectory);
        }

        File f = new File(url);
        if (f.exists()) {// 存在该文件
            // The loop index is added to the computed sample size, so each failed attempt decodes
            // coarser; after ten failures the file is deleted so later calls do not retry it.
            for (int scale = 0; bitmap == null && scale < 10; scale++) {
                bitmap = getImageFromSdCard(f, url, width, height, scale);
            }

            if (bitmap == null) {
                FileUtil.deleteFile(f);
            }
        }
        return bitmap;
    }

    /**
     * 取SdCard图片，当图片过大，则生成压缩缓存图
     *
     * @param f
     * @param url
     * @param width
     * @param height
     * @param scale
     * @return
     */
    private static Bitmap getImageFromSdCard(File f, String url, int width, int height, int scale) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();

            // 取图片宽高
            inputStream = new FileInputStream(url);

            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(inputStream.getFD(), null, opts);

            // The sample size is the integer ratio of source size to target size. Both zero
            // compares against the screen, one zero uses only the other side, and both set takes
            // the smaller ratio so neither side falls below target. Example: 4000x3000 for 400x600
            // gives min(10, 5) = 5.
            int finalScale = 0;
            if (width == 0 && height == 0) {
                finalScale = Math.min(opts.outWidth / DipUtil.getScreenWidth(), opts.outHeight / DipUtil.getScreenHeight());
            } else if (width == 0 || height == 0) {
                if (width != 0) {
                    finalScale = opts.outWidth / width;
                } else {
                    finalScale = opts.outHeight / height;
                }
            } else {
                finalScale = Math.min(opts.outWidth / width, opts.outHeight / height);
            }

            // Set only for shrinking by more than 1 with a target size and a file over 1 MiB. An
            // existing thumbnail is decoded at full size and cached under its own path, which is
            // the same string getImageFromCache looks up.
            File cacheFile = null;
            // 自动缩放处理
            if (finalScale > 1 && (width != 0 || height != 0)
                    && f.length() > 1024 * 1024) {
                cacheFile = new File(getUrl(url, width, height));
                if (cacheFile.exists()) {// 已存在缓存文件
                    final FileInputStream temp = new FileInputStream(cacheFile);

                    try {
                        bitmap = BitmapFactory.decodeFileDescriptor(temp.getFD());
                        if (bitmap != null) {
                            updateDrawableCache(cacheFile.getPath(), bitmap);
                            return bitmap;
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            temp.close();
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // The retry offset is added after the thumbnail check; at 1 or below the file is
            // decoded at full size.
            finalScale += scale;

            if (finalScale > 1) {
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = finalScale;
                bitmap = BitmapFactory.decodeFileDescriptor(inputStream.getFD(), null,
                        opts);
            } else {
                if (width == 0 && height == 0) {// 处理原图时
                    clearMemory();
                }

                bitmap = BitmapFactory.decodeFileDescriptor(inputStream.getFD());
            }

            // Any null decode returns null, so the caller's loop tries again with a larger offset.
            if (bitmap == null) {
                return null;
            }

            // 写内存
            if (width != 0 || height != 0) {
                updateDrawableCache(url, width, height, bitmap);
            }

            // Reached only when the thumbnail was missing or unreadable; it is written as JPEG at
            // quality 100 so the next request can read it directly.
            if (cacheFile != null) {
                outputStream = new FileOutputStream(cacheFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
            }

            return bitmap;
        } catch (final Throwable e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Removes only the entry whose key equals the argument exactly; entries are stored under
     * path_width_height keys.
     */
    public static void deleteCache(String url) {
        imageCache.remove(url);
    }

    private static void updateDrawableCache(String url, Bitmap bitmap) {
        if (url != null && bitmap != null) {
            final Bitmap tempOld = imageCache.get(url);

            // A narrower bitmap never replaces a wider one already under the key.
            if (tempOld != null && bitmap.getWidth() < tempOld.getWidth()) {// 对缩略图进行更新，若出现显示小图的情况，则可能大图并不存在
                return;
            }

            imageCache.put(url, bitmap);
        }
    }

    /**
     * Builds the path_width_height key and stores the bitmap under it with the same width check.
     */
    public static void updateDrawableCache(String url, int width, int height,
                                           Bitmap bitmap) {
        updateDrawableCache(getUrl(url, width, height), bitmap);
    }

    /**
     * The result is both the memory key and the thumbnail file name, for example "/sd/b.png_0_300"
     * for width 0 and height 300.
     */
    private static String getUrl(String url, int w, int h) {
        final StringBuilder mapItem = new StringBuilder(64);
        mapItem.append(url);
        mapItem.append("_");

        mapItem.append(w);
        mapItem.append("_");
        mapItem.append(h);

        return mapItem.toString();
    }

    public static void clearMemory() {
    }
}
