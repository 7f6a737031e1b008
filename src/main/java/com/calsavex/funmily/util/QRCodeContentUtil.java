/*
 * Classifies a scanned code string into a ContentType by its query parameters and offers
 * PackageManager helpers. A caller can then map the type to a package name, check whether that
 * package is installed and show its label.
 */
package com.calsavex.funmily.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

public class QRCodeContentUtil {

	/**
	 * 根据不同的二维码类型，拿到不同的包名
	 */
	public static enum ContentType {
		YCH_KTV("com.huuhoo.mystyle"),
		CC_FUNMILY("com.calsavex.funmily"),
		CC_SCHOOL("com.calsavex.children"),
		CC_SCHOOL_WEB("com.calsavex.children"),
		UNKNOWN("");
		
		
		private String packageName;
		private ContentType(String packageName){
			this.packageName = packageName;
		}
		
		public String getPackageName(){
			return packageName;
		}
	}
	
	public static ContentType analyzeContentType(String content) {
		if (TextUtils.isEmpty(content)) {
			return ContentType.UNKNOWN;
		} 
		// The "@#@" delimiter becomes "_" so a multi-part ych value survives as one parameter; for
		// "x?ych=100@#@ab" the value is "100_ab", which contains "_" and yields YCH_KTV, while
		// "x?ych=100" yields CC_FUNMILY.
		Uri uri = Uri.parse(content.replace("@#@", "_"));
		String type = uri.getQueryParameter("ych");
		String schoolType = uri.getQueryParameter("cc");
		String schoolWeb = uri.getQueryParameter("ccweb");
		
		// Parameters are checked in priority order: ych wins over cc, and cc over ccweb; a cc or
		// ccweb value other than the exact literal gives UNKNOWN.
		if (type != null) {
			return type.contains("_") ? ContentType.YCH_KTV: ContentType.CC_FUNMILY;
		}else if(schoolType!=null){
			switch (schoolType) {
			case "111":
				return ContentType.CC_SCHOOL;
			default:
				return ContentType.UNKNOWN;
			}
		}else if(schoolWeb!=null){
			switch (schoolWeb) {
			case "100":
				return ContentType.CC_SCHOOL_WEB;
			default:
				return ContentType.UNKNOWN;
			}
		}
		
		return ContentType.UNKNOWN;
	}
	
	public static boolean isPackageInstalled(String packageName,PackageManager pm) {
		try {
			// Only existence matters; a missing package shows up as NameNotFoundException, which
			// maps to false.
			pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
	
	public static String getAppNameByPackage(Context ctx,String packageName){
		PackageManager pm = ctx.getPackageManager();
		
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}
		// A package that cannot be found falls back to the literal label "(unknown)".
		final String applicationName = (ai != null ? pm.getApplicationLabel(ai) : "(unknown)").toString();
		return applicationName;
	}
	
}
