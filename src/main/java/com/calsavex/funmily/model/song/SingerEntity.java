/*
 * Holds a singer's name, avatar and alphabet, either parsed from JSON after the base constructor
 * receives it or set directly along with a uid.
 */
package com.calsavex.funmily.model.song;

import com.calsavex.funmily.abs.BaseDbModel;

import org.json.JSONObject;

public class SingerEntity extends BaseDbModel {
	private static final long serialVersionUID = -1903697555412285003L;
	public String name;
	public String avatar;
	public String alphabet;
	public String categoryId;// 不在服务端返回的字段，客户端自主添加

	/**
	 * No constructor here sets it, so it starts at 0.
	 */
	public long lastUpdateTime;

	public SingerEntity() {
	}

	public SingerEntity(JSONObject json) {
		super(json);
		name = json.optString("name");
		avatar = json.optString("avatar");
		alphabet = json.optString("alphabet");
	}

	public SingerEntity(String uid, String name, String avatar, String alphabet) {
		this.uid = uid;
		this.name = name;
		this.avatar = avatar;
		this.alphabet = alphabet;
	}
}
