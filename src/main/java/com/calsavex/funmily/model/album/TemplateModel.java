/*
 * Describes one album template, built either empty or from a JSON object whose string fields each
 * pass through StringUtil.ConvertNull.
 */
package com.calsavex.funmily.model.album;

import com.obtazo.library.abs.AbsModel;
import com.obtazo.library.util.StringUtil;

import org.json.JSONObject;

public class TemplateModel extends AbsModel {
    /**
     * This field is static but not final, so any reassignment changes it for every instance.
     */
    public static String NEW = "1";
    public String uid;
    public String albumName;
    public String jsPath;
    public String coverPath;
    public String jsonPath;
    public String newFlag;
    /**
     * This flag is not read from the JSON, so every new instance starts unselected.
     */
    public boolean selected = false;

    public TemplateModel() {
    }

    public TemplateModel(JSONObject object) {
        super(object);

        uid = StringUtil.ConvertNull(object.optString("uid"));
        albumName = StringUtil.ConvertNull(object.optString("albumName"));
        jsPath = StringUtil.ConvertNull(object.optString("jsPath"));
        coverPath = StringUtil.ConvertNull(object.optString("coverPath"));
        jsonPath = StringUtil.ConvertNull(object.optString("jsonPath"));
        newFlag = StringUtil.ConvertNull(object.optString("newFlag"));
    }
}
