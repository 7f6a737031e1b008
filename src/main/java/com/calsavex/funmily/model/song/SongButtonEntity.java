/*
 * Holds a node's code, name, source and source type from JSON; missing strings become empty, and a
 * missing or non-numeric nodeSourceType becomes 2.
 */
package com.calsavex.funmily.model.song;

import com.calsavex.funmily.abs.BaseDbModel;

import org.json.JSONObject;

public class SongButtonEntity extends BaseDbModel{
	public String nodeCode;
	public String nodeName;
	public String nodeSource;
	public int nodeSourceType;
	
	public SongButtonEntity(){
		
	}
	
	public SongButtonEntity(JSONObject json){
		nodeCode = json.optString("nodeCode","");
		nodeName = json.optString("nodeName","");
		nodeSource =json.optString("nodeSource","");
		nodeSourceType =  json.optInt("nodeSourceType",2);
	}
	
}
