/*
 * Turns the update server's JSON reply into public fields; every key is read with optInt or
 * optString, so a missing key gives 0 or an empty string, and a null object leaves every field at
 * its Java default.
 */
package com.calsavex.checkupdate;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The latest version the update server offers; a null object gives version 0 (no update).
 */
public class GetLastVersionMsgResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public int version_code;
    public String version_name;
    public String version_note;
    /** APK download URL */
    public String file_name;
    /** MD5 of the APK */
    public String md5;
    /** 1: the update can't be skipped */
    public int forceUpdate;

    public GetLastVersionMsgResult(JSONObject items) {
        if (items == null) {
            return;
        }
        // optInt also turns a numeric string such as "12" into 12, and a value it can't parse
        // becomes 0.
        version_code = items.optInt("version_code");
        version_name = items.optString("version_name");
        version_note = items.optString("version_note");
        file_name = items.optString("file_name");
        md5 = items.optString("md5");
        forceUpdate = items.optInt("forceUpdate");
    }
}
