/*
 * Static file helpers. They name cache files for remote urls, delete, move, copy and unzip files,
 * and add media files to the system gallery. They also read a photo's EXIF rotation and a media
 * file's duration. Streams go through copy and are closed with close, which only logs close
 * errors. Most helpers report failure by returning false, 0 or null rather than by throwing.
 */
package com.obtazo.library.util;

import android.content.ContentValues;
import android.content.Intent;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.obtazo.library.abs.AbsApplication;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileUtil {

    private FileUtil() {
    }

    /**
     * The local file a remote file is kept in: the MD5 of the url plus the url's extension, in the
     * app's cache directory.
     */
    public static String urlToFilename(String url) {
        return urlToFilename(url, null);
    }

    /**
     * As {@link #urlToFilename(String)}, in dir when it is not null.
     */
    public static String urlToFilename(String url, File dir) {
        // Without a dir, the app's cache directory is taken from the application instance, so the
        // application must exist by then.
        if (dir == null) {
            dir = AbsApplication.getInstance().getCacheDir();
        }
        String name = getFilename(url);
        int q = name.indexOf('?');
        if (q >= 0) {
            name = name.substring(0, q);
        }
        int dot = name.lastIndexOf('.');
        // The dot plus suffix counts only when it is at most 6 chars, so ".jpeg" is kept and a
        // longer tail is dropped. The base name is the MD5 of the whole url, query included, so
        // urls that differ only in their query get different files.
        String ext = dot >= 0 && name.length() - dot <= 6 ? name.substring(dot) : "";
        return new File(dir, DigestUtil.getMD5Str(url) + ext).getPath();
    }

    /**
     * The last part of a path or url.
     */
    public static String getFilename(String path) {
        if (path == null) {
            return null;
        }
        // With no '/', lastIndexOf is -1 and the whole string comes back; a trailing '/' gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Deletes a file or a whole directory.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // listFiles is null for a plain file, so recursion only happens for directories. Children
        // go first because a directory must be empty to delete, and the result reflects only the
        // final delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /**
     * Moves a file, copying it when a plain rename is not possible (another file system).
     */
    public static boolean renameTo(File src, File dst) {
        if (src == null || dst == null || !src.exists()) {
            return false;
        }
        // The parent folders of dst are created first, because both rename and copy fail without
        // them.
        if (dst.getParentFile() != null) {
            dst.getParentFile().mkdirs();
        }
        if (src.renameTo(dst)) {
            return true;
        }
        // The copy is the fallback, and src is deleted only when the copy succeeded, so on failure
        // src stays where it was.
        return copyFile(src, dst) && src.delete();
    }

    public static boolean copyFile(String src, String dst) {
        return copyFile(new File(src), new File(dst));
    }

    public static boolean copyFile(File src, File dst) {
        // Only regular files are copied, so directories and missing files give false. An existing
        // dst is overwritten.
        if (src == null || dst == null || !src.isFile()) {
            return false;
        }
        if (dst.getParentFile() != null) {
            dst.getParentFile().mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both streams are closed on every path, and closing a null one does nothing.
            close(in);
            close(out);
        }
    }

    /**
     * Enters a file into the phone's media store so the gallery shows it.
     */
    public static boolean saveVideoToSystemAlbum(File file, String title, boolean isImage) {
        if (file == null || !file.exists()) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // DATE_ADDED is in seconds, hence the ms / 1000.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        // The mime type is fixed per kind: any image is recorded as JPEG and any video as MP4,
        // whatever the file holds.
        values.put(MediaStore.MediaColumns.MIME_TYPE, isImage ? "image/jpeg" : "video/mp4");
        try {
            // A failed insert is only logged; the scan broadcast below still runs and the result
            // is still true.
            AbsApplication.getInstance().getContentResolver().insert(isImage
                    ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AbsApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return true;
    }

    /**
     * Unpacks a zip file into dir; entries that would land outside dir are skipped.
     */
    public static boolean unzip(File zip, String dir) {
        File root = new File(dir);
        ZipInputStream in = null;
        try {
            // The canonical root gets a trailing separator, so a sibling such as "/data/out2"
            // cannot pass a startsWith check against "/data/out".
            String rootPath = root.getCanonicalPath() + File.separator;
            in = new ZipInputStream(new FileInputStream(zip));
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File f = new File(root, entry.getName());
                // Entry names with ".." or absolute paths resolve outside root and are skipped;
                // for example, "../x" under /data/out becomes /data/x.
                if (!f.getCanonicalPath().startsWith(rootPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                // Parent folders are made here too, because a zip may list no directory entries at
                // all.
                f.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(f);
                try {
                    // ZipInputStream ends each read at the current entry's end, so copy writes
                    // just this entry, and in stays open for the next getNextEntry.
                    copy(in, out);
                } finally {
                    close(out);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Any IOException stops the unzip with false, and the files already written are kept.
            close(in);
        }
    }

    /**
     * The rotation in degrees a photo's EXIF orientation asks for.
     */
    public static int readPictureDegree(String path) {
        try {
            // A missing orientation reads as NORMAL and gives 0, and mirrored or transposed values
            // also fall to the default 0.
            int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (o) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Duration of an audio or video file in ms, 0 when it cannot be read.
     */
    public static long getMediaDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is a decimal string of ms. A missing value gives 0, and a bad
            // number or unreadable source is caught and also gives 0.
            return d == null ? 0 : Long.parseLong(d);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                // The release is always tried, and its own failure is only logged, so it never
                // replaces the returned value.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Package-private; copies until read returns 0 or less and leaves closing both streams to the
     * caller.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    /**
     * Accepts null and only logs close errors, so it fits finally blocks without hiding the first
     * exception.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
