/*
 * Carries one photo album's fields and formats createdDateMs as a date only when asked.
 */
package com.calsavex.funmily.model.album;

import com.obtazo.library.abs.AbsModel;
import com.obtazo.library.util.DateUtil;

public class PhotoAlbumModel extends AbsModel {
    public String albumName;
    public String uid;
    public String coverPath;
    public long createdDateMs;
    public long shareCount;

    public long defaultFlag;
    public String htmlAddr;

    public String getCreateTime() {
        // Zero means no creation time is set, so this gives an empty string instead of a formatted
        // date.
        if (createdDateMs == 0) {
            return "";
        }
        return DateUtil.getDate(createdDateMs);
    }
}
