/*
 * Reads the two strings with optString, so missing keys give empty strings rather than null; file
 * starts null.
 */
package com.calsavex.funmily.model;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

/**
 * One upload slot: the upload token and the name the file gets on the CDN; file is set by the
 * uploader.
 */
public class Token implements Serializable {

	private static final long serialVersionUID = 1L;

	public String token;
	public String fileName;
	public File file;

	public Token(JSONObject json) {
		token = json.optString("token");
		fileName = json.optString("fileName");
	}
}
