/*
 * Province record parsed from JSON with its name, code and country code, plus a nested list of
 * CityModel built from the "citys" array.
 */
package com.calsavex.funmily.model;

import com.calsavex.funmily.abs.BaseDbModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 省会和市model
 */
public class ProvinceModel extends BaseDbModel {
    public String name;
    public String code;
    public String countryCode;
    public ArrayList<CityModel> citys;
    public ProvinceModel(JSONObject json){
        name = json.optString("name");
        code = json.optString("code");
        countryCode = json.optString("countryCode");
        JSONArray array = json.optJSONArray("citys");
        // citys stays null when the array is missing or empty, so readers must check for null;
        // entries that are not JSON objects are skipped.
        if(array!=null&&array.length()>0){
            citys = new ArrayList<>();
            for(int i=0;i<array.length();i++){
                JSONObject json1 = array.optJSONObject(i);
                if(json1!=null){
                    CityModel model = new CityModel(json1);
                    citys.add(model);
                }
            }
        }
    }

}
