package android.ext.graphics;

import android.graphics.Bitmap;

public final class BitmapUtils {
	
	private BitmapUtils() {
	}
	
	/**
	 * Scales with filtering to exactly width x height. May throw OutOfMemoryError.
	 */
	public static Bitmap resize(Bitmap bmp, int width, int height) {
		if (bmp.getWidth() == width && bmp.getHeight() == height) {
			return bmp;
		}
		return Bitmap.createScaledBitmap(bmp, Math.max(width, 1), Math.max(height, 1), true);
	}
}
