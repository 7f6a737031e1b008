/*
 * Downloads a file through FileDownLoadManager and, once finished, unpacks a .zip result into an
 * html folder beside it.
 */
package com.calsavex.funmily.activity.util;

import com.obtazo.library.manager.FileDownLoadManager;
import com.obtazo.library.util.FileUtil;

import java.io.File;

public final class DownLoadFile {

    /**
     * One static observer serves every download and ignores the tag.
     */
    private static final FileDownLoadManager.DownloadObserver observer = new FileDownLoadManager.DownloadObserver() {

        @Override
        public void onDownloadFinish(String tag, File file) {
            checkZip(file);
        }
    };

    public static void downloadFile(File path, String url) {
        FileDownLoadManager.download(url, null, path.getPath(), observer);
    }

    private static void checkZip(File file) {
        // The name check is case-sensitive; for example /a/b/site.zip is unpacked into /a/b/html,
        // and any other file is left as downloaded.
        if (file.getName().endsWith(".zip")) {
            FileUtil.unzip(file, file.getParentFile().getPath() + File.separator + "html");
        }
    }
}
