/*
 * Holds three integers read from a JSON object, and any missing key becomes 0.
 */
package com.calsavex.funmily.model.box;

import com.calsavex.funmily.abs.BaseDbModel;

import org.json.JSONObject;

public class BoxStatus extends BaseDbModel {
    public int  type;
    public int  subType;
    public int  value;

    public BoxStatus(JSONObject obj){
        type    = obj.optInt("type");
        subType = obj.optInt("subType");
        value   = obj.optInt("value");
    }
}
