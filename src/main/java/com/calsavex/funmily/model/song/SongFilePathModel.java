/*
 * Reads one audio file's path and size from JSON, turning a relative path into an absolute one
 * under Constants.mp3url.
 */
package com.calsavex.funmily.model.song;

import com.calsavex.funmily.abs.BaseModel;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.util.StringUtil;

import org.json.JSONObject;

public class SongFilePathModel extends BaseModel {
	public Long fileSize;
	public String filePath;

	public SongFilePathModel() {

	}

	public SongFilePathModel(JSONObject json) {
		// A null object leaves both fields null.
		if (json == null) {
			return;
		}
		String filePath = json.optString("filePath", "").trim();
		filePath = StringUtil.ConvertNull(filePath);
		this.filePath = filePath;
		if (!filePath.isEmpty() && !filePath.startsWith("http")) {
			// A leading slash is dropped only when mp3url already ends with one, so "/a.mp3" never
			// yields a doubled slash.
			if (filePath.startsWith("/") && Constants.mp3url.endsWith("/")) {
				filePath = filePath.substring(1);
			}
			this.filePath = Constants.mp3url + filePath;
		}
		this.fileSize = json.optLong("fileSize");
	}
}
