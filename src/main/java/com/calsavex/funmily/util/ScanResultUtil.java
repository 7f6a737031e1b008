/*
 * Reads fields from scanned strings by turning the "@#@" delimiter into commas, so the ych query
 * value splits into its parts: "x?ych=100@#@ab" gives {"100", "ab"}, and no ych gives an empty
 * array.
 */
package com.calsavex.funmily.util;

import android.net.Uri;

import com.obtazo.library.abs.AbsActivity;

public final class ScanResultUtil {

	public static final String DELIMITER = "@#@";

	private static final String TV_BOX_FLAG = "ych=101" + DELIMITER;
	private static final String KTV_BOX_FLAG = "ych=100" + DELIMITER;
	
	private static final String SENDMONEY = "ych=105" + DELIMITER;

	public static String[] getQRCodeDetail(String data) {
		Uri uri = Uri.parse(data.replace(DELIMITER, ","));
		String type = uri.getQueryParameter("ych");
		if (type == null) {
			return new String[0];
		} else {
			return type.split(",");
		}
	}

	public static boolean hasVersionCode(String data) {
		Uri uri = Uri.parse(data.replace(DELIMITER, ","));

		String versionCode = uri.getQueryParameter("versioncode");

		// An empty value such as "versioncode=" is non-null and still counts as present.
		if (null != versionCode) {
			return true;
		}
		return false;

	}

	/**
	 * 处理扫描结果
	 * 
	 */
	public static void handleScanResult(AbsActivity activity, String result) {
		if (result == null) {
			return;
		}
	}

}
