// Stand-in for the WeChat SDK (com.tencent.mm.sdk): helpers.
package com.tencent.mm.sdk.platformtools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public final class Util {
	private Util() {
	}

	/** PNG bytes of the bitmap, recycled afterwards when asked. */
	public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) bitmap.recycle();
		return out.toByteArray();
	}
}
