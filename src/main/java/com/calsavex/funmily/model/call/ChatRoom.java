/*
 * Copies roomid, creator and broadcasturl from JSON into a chat room record; missing keys give
 * empty strings.
 */
package com.calsavex.funmily.model.call;

import com.calsavex.funmily.abs.BaseDbModel;

import org.json.JSONObject;

public class ChatRoom extends BaseDbModel { 
	public String roomid;
	public String creator;
	public String broadcasturl;

	public ChatRoom(JSONObject json) {
		roomid = json.optString("roomid");
		creator = json.optString("creator");
		broadcasturl = json.optString("broadcasturl");
	}
}
