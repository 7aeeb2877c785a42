package com.google.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.ext.preference.Preferences;

import com.solvarex.sportsrep.stats.Stats;

/**
 * Receives com.android.vending.INSTALL_REFERRER: keeps the install referrer, which the app then
 * sends with its config requests, and passes the broadcast on to Stats.
 */
public class Tracker extends BroadcastReceiver {

	private static final String PREFERENCES = "tracker";
	private static final String REFERRER = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra(REFERRER);
		if (referrer != null) {
			Preferences.getSharedPreferences(context, PREFERENCES).edit().putString(REFERRER, referrer).apply();
		}
		Stats.onTracker(context, intent);
	}

	public static String getReferer(Context context, String defValue) {
		return Preferences.getSharedPreferences(context, PREFERENCES).getString(REFERRER, defValue);
	}
}
