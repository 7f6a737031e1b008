// Stand-in for NetEase AVChat SDK's AVChatParameters.
package com.netease.nimlib.sdk.avchat.model;

import java.util.HashMap;
import java.util.Map;

public class AVChatParameters {

	final Map<String, Object> values = new HashMap<>();

	public void setBoolean(String key, boolean value) {
		values.put(key, value);
	}
}
