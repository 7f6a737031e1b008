/*
 * Holds a device's live state parsed from JSON.
 */
package com.calsavex.funmily.model.box;

import com.calsavex.funmily.abs.BaseDbModel;

import org.json.JSONObject;

public class BoxLiveInfo extends BaseDbModel {

    public String   deviceId;
    public String   syncTime;
    public String   liveCover;
    public int      status;
    public boolean  isOpen;

    public BoxLiveInfo(JSONObject obj){
        deviceId   = obj.optString("deviceId");
        syncTime   = obj.optString("syncTime");
        liveCover  = obj.optString("liveCover");
        status     = obj.optInt("status");
        // isOpen is computed once here, so assigning status later does not update it. A missing
        // status gives 0 and false.
        isOpen     = status ==1;
    }
}
