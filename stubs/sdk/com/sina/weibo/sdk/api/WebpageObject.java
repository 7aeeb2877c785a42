// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): a web page to share.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WebpageObject {
	public String identify, title, description, defaultText, actionUrl;
	public byte[] thumbData;

	public void setThumbImage(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)) thumbData = out.toByteArray();
	}
}
