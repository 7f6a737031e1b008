/*
 * City record holding a code, a parent code and a name, built either from a name and code or from
 * JSON.
 */
package com.calsavex.funmily.model;

import com.calsavex.funmily.abs.BaseDbModel;

import org.json.JSONObject;

public class CityModel extends BaseDbModel {

    public String uid;
    public String parentCode;
    public String code;
    public String name;
    /**
     * This constructor leaves parentCode and uid null.
     */
    public CityModel(String name, String code){
        super();
        this.code = code;
        this.name = name;
    }
    public CityModel(JSONObject json){
        super(json);
        // optString gives "" rather than null for a missing key.
        parentCode = json.optString("parentCode");
        code = json.optString("code");
        name = json.optString("name");
    }
    @Override
    public String toString() {
        return "CityModel:"+name+":"+code;
    }
}
