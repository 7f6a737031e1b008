/*
 * Reads the four keys with org.json's opt methods, so missing keys give 0 or an empty string; a
 * null object leaves every field at its default, with msg null.
 */
package com.calsavex.funmily.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A box event or status entry (type/subType/value, optional msg); a null object gives zeros.
 */
public class RemoteBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public int type;
	public int subType;
	public int value;
	public String msg;

	public RemoteBean(JSONObject obj) {
		if (obj == null) {
			return;
		}
		type = obj.optInt("type");
		subType = obj.optInt("subType");
		value = obj.optInt("value");
		msg = obj.optString("msg");
	}
}
