/*
 * Splash configuration parsed from JSON: version, expiry time, display time, skip flag and a list
 * of pages. SplashManager compares the version against the stored copy to decide whether to save a
 * downloaded one.
 */
package com.calsavex.funmily.model;

import com.calsavex.funmily.abs.BaseDbModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 启动信息的Model
 */
public class SplashInfoModel extends BaseDbModel {
    private static final long serialVersionUID = 2412306024234761148L;
    /**
     * Every instance gets the same uid, the decimal text of serialVersionUID.
     */
    private String uid = String.valueOf(serialVersionUID);
    /**
     * 页面信息列表
     */
    public ArrayList<SplashPageModel> pageInfo;
    /**
     * 失效时间
     */
    public long expirationTime;
    /**
     * 启动信息是否需要更新的，如果版本不同则需要更新
     */
    public int version;
    /**
     * 是否显示跳过按钮
     */
    public int skip;
    /**
     * 启动页面显示时间
     */
    public int showTime;

    public SplashInfoModel(){

    }

    public SplashInfoModel(JSONObject json){
        // Missing numeric keys default to 0.
        version = json.optInt("version");
        expirationTime = json.optLong("expirationTime");
        showTime = json.optInt("showTime");
        skip = json.optInt("skip");
        JSONArray array = json.optJSONArray("pageInfo");
        // pageInfo stays null when the array is missing or empty; entries that are not JSON
        // objects are skipped.
        if(array!=null&&array.length()>0){
            pageInfo = new ArrayList<>();
            for(int i=0;i<array.length();i++){
                JSONObject json1 = array.optJSONObject(i);
                if(json1!=null){
                    SplashPageModel model = new SplashPageModel(json1);
                    pageInfo.add(model);
                }
            }
        }
    }

}
