/*
 * Static helpers that keep every widget's settings in one shared preferences file, each key
 * prefixed with the widget id and a dot, so that clear can drop a single widget by prefix. Every
 * write uses commit, which stores the change synchronously before the call returns.
 */
package com.solvarex.sportsrep.appwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;

import com.solvarex.sportsrep.cms.Tag;

import java.util.ArrayList;

/**
 * Per-widget settings, kept in the "widgets" preferences under "<appWidgetId>.<key>".
 */
public final class WidgetConfig {

	private WidgetConfig() {
	}

	private static SharedPreferences getPreferences(Context context) {
		return Preferences.getSharedPreferences(context, "widgets");
	}

	private static String key(int appWidgetId, String key) {
		return appWidgetId + "." + key;
	}

	public static Tag getTag(Context context, int appWidgetId) throws NoSuchWidgetException {
		SharedPreferences preferences = getPreferences(context);
		int tagId = preferences.getInt(key(appWidgetId, "tagId"), 0);
		// 0 is the default for a missing key, so it counts as no tag chosen; a stored tag whose id
		// is 0 would be reported as missing too.
		if (tagId == 0) {
			throw new NoSuchWidgetException(appWidgetId);
		}
		return Tag.makeTag(context, tagId, preferences.getString(key(appWidgetId, "tagName"), null), null);
	}

	public static void setTag(Context context, int appWidgetId, Tag tag) {
		getPreferences(context).edit()
			.putInt(key(appWidgetId, "tagId"), tag.id)
			.putString(key(appWidgetId, "tagName"), tag.name)
			.commit();
	}

	public static int getInt(Context context, int appWidgetId, String key, int defValue) {
		return getPreferences(context).getInt(key(appWidgetId, key), defValue);
	}

	public static void putInt(Context context, int appWidgetId, String key, int value) {
		getPreferences(context).edit().putInt(key(appWidgetId, key), value).commit();
	}

	public static void clear(Context context, int appWidgetId) {
		SharedPreferences preferences = getPreferences(context);
		// The dot keeps widget 1 from removing the keys of widget 12, whose keys start with "12."
		// and not "1.".
		String prefix = appWidgetId + ".";
		ArrayList<String> keys = new ArrayList<String>();
		for (String key : preferences.getAll().keySet()) {
			if (key.startsWith(prefix)) keys.add(key);
		}
		SharedPreferences.Editor editor = preferences.edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.commit();
	}
}
