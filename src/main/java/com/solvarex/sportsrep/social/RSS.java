/*
 * Stores an on/off flag for the RSS feature in shared preferences and classifies integer ids by
 * value range. The enabled setter and getter both use the "rss" key, which reads as false until
 * something writes it.
 */
package com.solvarex.sportsrep.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;

public final class RSS {
	public static final int RSS_PROV_ID = 666;
	public static final String RSS_PROV_NAME = "RSS";

	private RSS() {
	}

	public static void setEnabled(Context context, boolean state) {
		SharedPreferences sps = Preferences.getSharedPreferences(context);
		SharedPreferences.Editor editor = sps.edit();
		editor.putBoolean("rss", state);
		editor.apply();
	}

	public static boolean isEnabled(Context context) {
		SharedPreferences sps = Preferences.getSharedPreferences(context);
		return sps.getBoolean("rss", false);
	}

	/**
	 * Keeps only the top two bits and requires them to be exactly 01. For example, 0x40000005
	 * passes, while 0xC0000005 and 0x00000005 fail. SocialPlugins uses the same mask for its news
	 * ids.
	 */
	public static boolean isTag(int id) {
		return (id & ~0x3fffffff) == 0x40000000;
	}

	/**
	 * Any negative id counts, so this range overlaps none of the ids that isTag accepts.
	 */
	public static boolean isNews(int id) {
		return id < 0;
	}

	public static boolean isProvider(int id) {
		return id == RSS_PROV_ID;
	}
}
