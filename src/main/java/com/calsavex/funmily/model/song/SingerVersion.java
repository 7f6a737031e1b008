/*
 * Holds a file path and version number from JSON; a missing version gives 0 and a missing path an
 * empty string.
 */
package com.calsavex.funmily.model.song;

import com.calsavex.funmily.abs.BaseDbModel;

import org.json.JSONObject;

public class SingerVersion extends BaseDbModel {

	public String filepath;
	public int version;
	
	public SingerVersion(JSONObject json){
		filepath = json.optString("filepath");
		version = json.optInt("version");
	}
	public SingerVersion(){
		
	}
}
