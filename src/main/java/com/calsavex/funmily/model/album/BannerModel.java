/*
 * Holds one banner entry read from a JSON object. The constructor copies each field by key, so the
 * JSON key names must match exactly.
 */
package com.calsavex.funmily.model.album;

import com.obtazo.library.abs.AbsModel;

import org.json.JSONObject;

public class BannerModel extends AbsModel {
    public String uid;
    /**
     * 广告语
     */
    public String redirectTitle;
    /**
     * 跳转地址
     */
    public String redirectUrl;
    /**
     * 广告图地址
     */
    public String pirUrl;
    /**
     * 跳转的id
     */
    public String redirectId;
    /**
     * 排序值
     */
    public int sort;
    public int type;
    public int redirectType;
    public int isDisplay;

    public BannerModel(JSONObject obj) {
        super();
        // A missing string key becomes the empty string and a missing int key becomes 0, because
        // optString and optInt fall back to those defaults instead of throwing.
        this.uid = obj.optString("uid");
        this.redirectTitle = obj.optString("redirectTitle");
        this.redirectUrl = obj.optString("redirectUrl");
        this.pirUrl = obj.optString("pirUrl");
        this.redirectId = obj.optString("redirectId");
        this.sort = obj.optInt("sort");
        this.type = obj.optInt("type");
        this.redirectType = obj.optInt("redirectType");
        this.isDisplay = obj.optInt("isDisplay");
    }
}
