/*
 * Copies one banner object field by field; optString and optInt give an empty string or 0 for a
 * missing key, so a partial object still builds.
 */
package com.calsavex.funmily.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A banner of the living room page (getSlideShow): picture, and where a tap leads.
 */
public class LivingRoomBanner implements Serializable {

	private static final long serialVersionUID = 1L;

	public String picUrl;
	public int linkType;
	public String linkUrl;
	public String linkTitle;

	public LivingRoomBanner(JSONObject obj) {
		picUrl = obj.optString("picUrl");
		linkType = obj.optInt("linkType");
		linkUrl = obj.optString("linkUrl");
		linkTitle = obj.optString("linkTitle");
	}
}
