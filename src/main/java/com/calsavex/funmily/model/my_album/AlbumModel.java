/*
 * Holds one album's id, owner, name, cover, photo count and creation time parsed from JSON;
 * missing strings become empty and missing numbers 0.
 */
package com.calsavex.funmily.model.my_album;

import com.obtazo.library.abs.AbsModel;

import org.json.JSONObject;

public class AlbumModel extends AbsModel {

	public String myalbumId;
	public String playerId;// 玩家ID
	public String name;// 相册名称
	public String photoCover;// 相册封面
	public long photoCount;// 相册照片数
	public long createTime;// 创建时间
	/**
	 * Never read from JSON, so it stays false unless set directly.
	 */
	public boolean createAlbum;
	
	public AlbumModel() {
		super();
	}

	public AlbumModel(JSONObject json) {
		myalbumId = json.optString("myalbumId");
		playerId = json.optString("playerId");
		name = json.optString("name");
		photoCover = json.optString("photoCover");
		photoCount = json.optLong("photoCount",0);
		createTime = json.optLong("createTime",0);
	}

	
}
