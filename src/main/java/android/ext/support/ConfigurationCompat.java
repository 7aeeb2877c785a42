/*
 * Reads screen size facts from the configuration and falls back to display metrics on older
 * platforms.
 */
package android.ext.support;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

public final class ConfigurationCompat {
	
	private ConfigurationCompat() {
	}
	
	/**
	 * Below API 13 it is computed from the display metrics.
	 */
	public static int smallestScreenWidthDp(Context context) {
		if (Build.VERSION.SDK_INT >= 13) {
			return context.getResources().getConfiguration().smallestScreenWidthDp;
		}
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Takes the shorter side in pixels and converts it to dp. For example, 480x800 at density
		// 1.5 gives 480 / 1.5 = 320.
		return (int) (Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density);
	}
	
	public static int screenLayoutSize(Context context) {
		// Masking keeps only the size bits, which are one of the SCREENLAYOUT_SIZE_* constants.
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}
}
