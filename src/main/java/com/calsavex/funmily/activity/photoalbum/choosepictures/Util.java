/*
 * Finds image files in the device media store, groups them by the name of the folder directly
 * above each file, and decodes downscaled bitmaps. listAlldir reads the _data column and keeps
 * paths whose extension matches. LocalImgFileList uses getfileinfo to get each path's folder name
 * and builds one FileTraversal per distinct name, moving camera and sync_photos to the front. It
 * then fills each group with Picture entries. getPathBitmap opens the image twice: the first pass
 * reads only its size, the second decodes it with a sample size computed from that size.
 */
package com.calsavex.funmily.activity.photoalbum.choosepictures;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.calsavex.funmily.application.MApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class Util {

    public static ArrayList<String> listAlldir() {
        MApplication mApplication = MApplication.getInstance();
        // The Intent is never started. It only carries EXTERNAL_CONTENT_URI as its data, and that
        // URI is then used as the query target.
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ContentResolver contentResolver = mApplication.getContentResolver();
        Uri localUri = intent.getData();
        // store all image paths we read in this
        ArrayList<String> orgAddress = new ArrayList<String>();
        // equals to "select _data from images"
        String[] arrayOfString = { MediaStore.Images.Media.DATA };

        Cursor localCursor = contentResolver.query(localUri, arrayOfString,
                null, null, null);
        // A null cursor gives an empty list, never null.
        if (localCursor == null) {
            return orgAddress;
        }

        while (localCursor.moveToNext()) {
            // _data contain the path of the file in sdcard like
            // "/sdcard/fullpicture/test.jpg"
            String str = localCursor.getString(0);

            if (str == null) {
                continue;
            }

            if (!str.contains(".")) {
                continue;
            }

            // Paths with no dot, or with a dot as the last character, are skipped. For
            // "/sdcard/a/test.JPG", x points past the dot and ext is "JPG".
            int x = str.lastIndexOf(".") + 1;
            if (x >= str.length()) {
                continue;
            }

            String ext = str.substring(x);

            // Matching is a case-insensitive substring test against the joined list, so "JPG"
            // passes as "jpg".
            if (ext != null
                    && ".jpg.png.bmp.jpeg".contains(ext.toLowerCase())) {
                // get file path by File class
                File file = new File(str);
                orgAddress.add(file.getPath());
            }
        }
        localCursor.close();
        
        // No sort order was requested, so the result is the provider's row order reversed.
        Collections.reverse(orgAddress);

        return orgAddress;
    }

    /**
     * 获取格式化后的文件列表
     * 
     * @return :返回有文件夹名的格式
     */
    public static List<FileTraversal> LocalImgFileList() {
        List<FileTraversal> dir = new ArrayList<FileTraversal>();
        List<String> adress = listAlldir();
        List<String> folder = new ArrayList<String>();
        if (adress == null) {
            return dir;
        }
        // The TreeSet drops duplicate folder names and yields them in natural String order, which
        // is case-sensitive.
        Set<String> temp = new TreeSet<String>();
        for (int i = 0; i < adress.size(); i++) {
            String file = getfileinfo(adress.get(i));
            if (file != null)
                folder.add(file);
        }
        for (int i = 0; i < folder.size(); i++) {
            temp.add(folder.get(i));
        }
        String[] str2 = temp.toArray(new String[0]);
        for (int i = 0; i < str2.length; i++) {
            String folderField = str2[i];
            FileTraversal file = new FileTraversal();
            file.filename = folderField;
            // Folders named camera or sync_photos, in any case, are inserted at the front instead
            // of appended.
            if (folderField.toLowerCase().equals("camera")) {
                if (dir.size() > 0
                        && dir.get(0).filename.toLowerCase()
                                .equals("sync_photos")) {
                    dir.add(1, file);
                }
                dir.add(0, file);
            } else if (folderField.toLowerCase().equals("sync_photos")) {
                dir.add(0, file);
            } else {
                dir.add(file);
            }
        }
        // Every path is compared against every folder, so the cost is folders × paths. Pictures
        // keep the reversed order from listAlldir and start with false.
        for (int k = 0; k < dir.size(); k++) {
            for (int j = 0; j < adress.size(); j++) {
                if (dir.get(k).filename.equals(getfileinfo(adress.get(j)))) {
                    dir.get(k).filecontent.add(new Picture(adress.get(j), false));
                }
            }
        }
        return dir;

    }

    /**
     * 目的：为了压缩图片资源,按这个倍率对图片进行压缩
     * 
     * @param fileAddress 图片的Uri
     * @param width 目标宽度
     * @param height 目标高度
     */
    public static Bitmap getPathBitmap(Uri fileAddress,int width,int height) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 设置此参数是仅仅读取图片的宽高到options中，不会将整张图片读到内存中，防止oom
        options.inJustDecodeBounds = true;
        // This first decode fills only outWidth and outHeight. It consumes the stream, so a second
        // stream is opened for the real decode.
        InputStream boundsStream = MApplication.getInstance().getContentResolver().openInputStream(fileAddress);
        try {
            BitmapFactory.decodeStream(boundsStream, null, options);
        } finally {
            closeQuietly(boundsStream);
        }

        int w = options.outWidth;
        int h = options.outHeight;
        // 按目标尺寸计算缩放倍率
        int hh = (int) Math.ceil(h / (float) height);
        int ww = (int) Math.ceil(w / (float) width);

        // 设置缩放比例
        // 表示缩放倍率
        if (ww > 1 || hh > 1) {
            if (ww > hh) {
                options.inSampleSize = ww;
            } else {
                options.inSampleSize = hh;
            }
        }
        // 下面一定要将其置false
        options.inJustDecodeBounds = false;
        InputStream in = MApplication.getInstance().getContentResolver().openInputStream(fileAddress);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            closeQuietly(in);
        }

    }

    /**
     * Accepts null and swallows IOException, so a close failure in the finally blocks cannot
     * replace the decode result or its exception.
     */
    private static void closeQuietly(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * 目的:在有文件的绝对地址中获取文件夹名字
     * 
     * @param address
     *            格式:一个文件的绝对地址，具体是通过获取数据库中_data字段获取的
     *            方法:在获取的文件绝对地址字符中通常会以/分割
     * @return 获取到文件夹的名字
     */
    public static String getfileinfo(String address) {
        // Example: "/sdcard/DCIM/Camera/a.jpg" splits into ["", "sdcard", "DCIM", "Camera",
        // "a.jpg"], which gives "Camera". A string with no "/" splits into one element and gives
        // null.
        String[] folderPath = address.split("/");
        if (folderPath != null && folderPath.length - 2 > -1)
            return folderPath[folderPath.length - 2];
        return null;
    }
   
}
