/*
 * Gives the metrics of the default display, either full-size or application-area depending on the
 * platform level.
 */
package android.ext.support;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class DisplayCompat {
	
	private DisplayCompat() {
	}
	
	/**
	 * The whole display, system bars included, from API 17; the application area below.
	 */
	public static DisplayMetrics getRealMetrics(Context context) {
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		// A fresh object is filled and returned on each call, so callers may change it.
		DisplayMetrics metrics = new DisplayMetrics();
		if (Build.VERSION.SDK_INT >= 17) {
			display.getRealMetrics(metrics);
		} else {
			display.getMetrics(metrics);
		}
		return metrics;
	}
}
