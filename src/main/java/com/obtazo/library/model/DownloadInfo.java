/*
 * A persistent record of one download. The url doubles as the id, so getId and setId read and
 * write the same field, and two records with one url share an id.
 */
package com.obtazo.library.model;

import com.obtazo.library.abs.AbsDBModel;

/**
 * A download of {@link com.obtazo.library.manager.FileDownLoadManager}, keyed by its url.
 */
public class DownloadInfo extends AbsDBModel {

    private static final long serialVersionUID = 1L;

    public String url;
    public String filePath;
    public long totalSize;
    public boolean finished;

    public DownloadInfo() {
    }

    public DownloadInfo(String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
    }

    @Override
    public String getId() {
        return url;
    }

    @Override
    public void setId(String id) {
        url = id;
    }
}
