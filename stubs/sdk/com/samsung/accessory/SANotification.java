// Stand-in for the Samsung Gear notification helper (com.samsung.accessory): watch version and package kept
// in preferences (enabled once a package is set); with no paired watch, notifications go to the log.
package com.samsung.accessory;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

/**
 * The Gear settings live in private SharedPreferences named SANotification under the keys version
 * and package; the version defaults to 0.
 */
public final class SANotification {
	private static final String TAG = "SANotification";

	private SANotification() {
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("SANotification", Context.MODE_PRIVATE);
	}

	public static boolean isEnabled(Context context) {
		return getGearPackage(context) != null;
	}

	public static int getGearVersion(Context context) {
		return getPreferences(context).getInt("version", 0);
	}

	public static void setGearVersion(Context context, int version) {
		getPreferences(context).edit().putInt("version", version).apply();
	}

	public static String getGearPackage(Context context) {
		return getPreferences(context).getString("package", null);
	}

	public static void setGearPackage(Context context, String packageName) {
		getPreferences(context).edit().putString("package", packageName).apply();
	}

	/**
	 * Logs only the title; the other arguments are dropped.
	 */
	public static void sendNotification(Context context, String title, String subTitle, String appName, String key, String newsId) {
		Log.d(TAG, "Gear notification (no watch): " + title);
	}

	public static void sendRichNotification(Context context, int id, String title, String provider, String subTitle, String extended, Bitmap image, String uri) {
		Log.d(TAG, "Gear rich notification (no watch): " + title);
	}
}
