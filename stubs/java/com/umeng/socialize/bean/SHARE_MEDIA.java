// Stand-in for Umeng's SHARE_MEDIA: the platforms, with the package of each platform's client app.
package com.umeng.socialize.bean;

/**
 * Five platforms only; Umeng lists many more.
 */
public enum SHARE_MEDIA {
	QQ("com.tencent.mobileqq"),
	QZONE("com.tencent.mobileqq"),
	SINA("com.sina.weibo"),
	WEIXIN("com.tencent.mm"),
	WEIXIN_CIRCLE("com.tencent.mm");

	private final String clientPackage;

	SHARE_MEDIA(String clientPackage) {
		this.clientPackage = clientPackage;
	}

	public String getClientPackage() {
		return clientPackage;
	}
}
