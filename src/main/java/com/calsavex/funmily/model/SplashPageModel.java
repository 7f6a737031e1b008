/*
 * One splash page with a title, content, image URL, forward type and URL, and share flag and URL,
 * built empty or from JSON.
 */
package com.calsavex.funmily.model;

import com.calsavex.funmily.abs.BaseDbModel;

import org.json.JSONObject;

/**
 * 引导页面信息的Model
 */
public class SplashPageModel extends BaseDbModel{

    private static final long serialVersionUID = -3854230427815825792L;
    public String title;
    public String content;
    public String shareUrl;
    public String imageUrl;
    public String forwardUrl;
    public int forwardType;
    public int share;
    public SplashPageModel(){
        super();
    }
    /**
     * Package-private, so only classes in this package, such as SplashInfoModel, build pages from
     * JSON; uid is the field inherited from BaseDbModel.
     */
    SplashPageModel(JSONObject json){
        uid = json.optString("uid");
        title = json.optString("title");
        content = json.optString("content");
        forwardType = json.optInt("forwardType");
        forwardUrl = json.optString("forwardUrl");
        shareUrl = json.optString("shareUrl");
        imageUrl = json.optString("imageUrl");
        share = json.optInt("share");
    }
}
