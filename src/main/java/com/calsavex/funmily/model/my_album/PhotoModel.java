/*
 * Holds one photo's id, path and creation time from JSON; missing strings become empty, createTime
 * 0, and isChecked starts false.
 */
package com.calsavex.funmily.model.my_album;

import com.obtazo.library.abs.AbsModel;

import org.json.JSONObject;

public class PhotoModel extends AbsModel {

	public String photoId;
	public String photoPath;// 照片路径,缩略图
	public long createTime;// 创建时间
	public boolean isChecked;
	public PhotoModel(JSONObject json){
		photoId = json.optString("photoId");
		photoPath = json.optString("photoPath");
		createTime = json.optLong("createTime");
	}
}
