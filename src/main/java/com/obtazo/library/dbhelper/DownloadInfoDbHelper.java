/*
 * Names the table and key column AbsDbHelper uses for DownloadInfo records: rows live in
 * download_info and are keyed by url.
 */
package com.obtazo.library.dbhelper;

import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.model.DownloadInfo;

public class DownloadInfoDbHelper extends AbsDbHelper<DownloadInfo> {

    public DownloadInfoDbHelper() {
        super();
    }

    @Override
    protected String getTabName() {
        return "download_info";
    }

    @Override
    protected String getIdName() {
        return "url";
    }
}
