/*
 * Database model whose id is the uid field; the JSON constructor reads "uid" through
 * StringUtil.ConvertNull, and getId and setId use that same field.
 */
package com.calsavex.funmily.abs;

import com.obtazo.library.abs.AbsDBModel;
import com.obtazo.library.util.StringUtil;

import org.json.JSONObject;

public abstract class BaseDbModel extends AbsDBModel {

    public String uid;

    public BaseDbModel() {
        super();
    }

    public BaseDbModel(JSONObject json) {
        super(json);
        uid = StringUtil.ConvertNull(json.optString("uid"));
    }

    @Override
    public String getId() {
        return uid;
    }

    @Override
    public void setId(String id) {
        this.uid = id;
    }

}
