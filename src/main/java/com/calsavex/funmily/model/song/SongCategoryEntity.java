/*
 * Holds a song category name read from JSON after the base constructor receives the same object.
 */
package com.calsavex.funmily.model.song;

import com.calsavex.funmily.abs.BaseDbModel;

import org.json.JSONObject;

public class SongCategoryEntity extends BaseDbModel {
	public String name;

	public SongCategoryEntity(JSONObject json) {
		super(json);
		name = json.optString("name");
	}
}
