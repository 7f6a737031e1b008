/*
 * Holds a message user id and token read from JSON after the base constructor receives it; missing
 * keys give empty strings.
 */
package com.calsavex.funmily.model.call;

import com.calsavex.funmily.abs.BaseDbModel;

import org.json.JSONObject;

public class TokenInfo extends BaseDbModel {

	public String msgUserId;
	public String msgToken;

	public TokenInfo(){}
	
	public TokenInfo(JSONObject json) {
		super(json);
		msgUserId = json.optString("msgUserId");
		msgToken = json.optString("msgToken");
	}
}
