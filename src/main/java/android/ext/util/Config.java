/*
 * Answers device and thread questions: tablet or large-screen class from the configuration,
 * landscape from the current display's pixel size, and whether the caller runs on the main
 * looper's thread.
 */
package android.ext.util;

import android.content.Context;
import android.content.res.Configuration;
import android.ext.support.ConfigurationCompat;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;

public class Config {
	public static final int API_LEVEL = Build.VERSION.SDK_INT;

	public static boolean isTablet(Context context) {
		// A device counts as a tablet when its smallest width is at least 520 dp, so 600 dp
		// qualifies and 360 dp does not.
		return ConfigurationCompat.smallestScreenWidthDp(context) >= 520;
	}

	public static boolean isLarge(Context context) {
		return ConfigurationCompat.screenLayoutSize(context) > Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}

	public static boolean isLandscape(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Square displays report false.
		return metrics.widthPixels > metrics.heightPixels;
	}

	public static boolean isOnUiThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}
}
