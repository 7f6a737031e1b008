// Stand-in for Umeng's UMImage: an image to share, by URL/path or drawable resource.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	public enum CompressStyle {
		SCALE, QUALITY
	}

	public CompressStyle compressStyle = CompressStyle.SCALE;

	private final String url;
	private final int resId;

	public UMImage(Context context, String url) {
		this.url = url;
		this.resId = 0;
	}

	public UMImage(Context context, int resId) {
		this.url = null;
		this.resId = resId;
	}
}
