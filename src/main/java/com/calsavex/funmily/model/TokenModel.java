/*
 * Builds the batch from JSON, keeping the order of token_list and skipping entries that are not
 * objects.
 */
package com.calsavex.funmily.model;

import com.calsavex.funmily.abs.BaseModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Upload tokens for a batch of files. status 1: upload them; 2: the files are already on the CDN.
 * A null object gives an empty model.
 */
public class TokenModel extends BaseModel {

	private static final long serialVersionUID = 1L;

	public int status;
	public String requestId;
	/**
	 * Initialised at declaration, which runs before the constructor body, so the list exists and
	 * is empty even for a null object or a missing token_list.
	 */
	public ArrayList<Token> token_list = new ArrayList<Token>();

	public TokenModel(JSONObject items) {
		super();
		if (items == null) {
			return;
		}
		uid = items.optString("uid");
		status = items.optInt("status");
		requestId = items.optString("requestId");
		JSONArray list = items.optJSONArray("token_list");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject t = list.optJSONObject(i);
			if (t != null) {
				token_list.add(new Token(t));
			}
		}
	}
}
