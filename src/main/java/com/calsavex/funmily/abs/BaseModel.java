/*
 * Model that adds a uid read from JSON by optString, which gives an empty string when the key is
 * absent.
 */
package com.calsavex.funmily.abs;

import com.obtazo.library.abs.AbsModel;

import org.json.JSONObject;

public abstract class BaseModel extends AbsModel {

    public String uid;

    public BaseModel() {
        super();
    }

    public BaseModel(JSONObject json) {
        super(json);
        uid = json.optString("uid");
    }
}
