// Stand-in for Umeng's PlatformConfig: keeps the app keys of each platform.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class PlatformConfig {

	static final Map<SHARE_MEDIA, String> appIds = new HashMap<>();

	/**
	 * Unlike Umeng, secrets and redirect URLs are dropped.
	 */
	public static void setWeixin(String appId, String appSecret) {
		appIds.put(SHARE_MEDIA.WEIXIN, appId);
		appIds.put(SHARE_MEDIA.WEIXIN_CIRCLE, appId);
	}

	public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
		appIds.put(SHARE_MEDIA.SINA, appKey);
	}

	public static void setQQZone(String appId, String appKey) {
		appIds.put(SHARE_MEDIA.QQ, appId);
		appIds.put(SHARE_MEDIA.QZONE, appId);
	}
}
