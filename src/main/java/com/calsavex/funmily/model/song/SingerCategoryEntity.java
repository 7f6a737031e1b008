/*
 * Holds a singer category name from JSON and derives category from the uid.
 */
package com.calsavex.funmily.model.song;

import android.text.TextUtils;

import com.calsavex.funmily.abs.BaseDbModel;

import org.json.JSONObject;

public class SingerCategoryEntity extends BaseDbModel {
	public String name;
	public String category;

	public SingerCategoryEntity() {
	}

	public SingerCategoryEntity(JSONObject json) {
		super(json);
		name = json.optString("name", "");
		// uid is read after the base constructor runs; "pop_12" gives category "pop", and a uid
		// without an underscore leaves category null.
		if (!TextUtils.isEmpty(uid) && uid.contains("_")) {
			String[] arr = uid.split("_");
			category = arr[0];
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
