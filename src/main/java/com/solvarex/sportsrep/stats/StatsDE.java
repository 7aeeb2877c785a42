/*
 * Reports page views and activity starts and stops to the INFOnline SDK, but only for the region
 * whose id is REGION_ID and only while the "stats" preference is on. The session is set up lazily
 * by the first onStartActivity or onOpenSession that finds a non-empty identifier, API level 10 or
 * above, a non-tablet device, the preference enabled and the right region; until then, activity
 * starts are only counted. m_count tracks started activities and m_reportedCount tracks those the
 * SDK was told of, so starts missed before setup are replayed and stops bring the two back in
 * line.
 */
package com.solvarex.sportsrep.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.ext.util.Config;
import android.util.Log;

import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.cms.API;

import de.infonline.lib.IOLEventType;
import de.infonline.lib.IOLSession;

public final class StatsDE {

	public static final int REGION_ID = 9;

	private static final String TAG = "INFOnline";

	private static boolean m_initialized;
	private static boolean m_enabled;
	private static int m_count;
	private static int m_reportedCount;

	static {
		m_initialized = false;
		m_enabled = true;
		m_count = 0;
		m_reportedCount = 0;
	}

	private StatsDE() {
	}

	public static void setEnabled(Context context, boolean flag) {
		SharedPreferences preferences = Preferences.getSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// The flag is stored and the cached m_enabled updated in one step, so shouldLog sees the
		// change at once without rereading the preference.
		editor.putBoolean("stats", m_enabled = flag);
		editor.apply();
	}

	public static boolean isEnabled(Context context) {
		SharedPreferences preferences = Preferences.getSharedPreferences(context);
		m_enabled = preferences.getBoolean("stats", true);
		return m_enabled;
	}
	
	private static boolean shouldLog() {
		return m_enabled
				&& API.getRegionId() == REGION_ID;
	}
	
	private static boolean canLog() {
		return m_initialized
				&& shouldLog();
	}

	private static void initSession(Context context) {
		if (!m_initialized) {
			String INFOnlineID = context.getString(R.string.infonline_id);
			if (INFOnlineID.length() == 0) {
				// No identifier
			}
			else if (Config.API_LEVEL < 10) {
				// Unsupported version
			}
			else if (Config.isTablet(context)) {
				// Tablets not supported
			}
			else if (!isEnabled(context)) {
				// Stats disabled
			}
			else if (!shouldLog()) {
				// Wrong region
			}
			else {
				IOLSession.initIOLSession(context, INFOnlineID);
				// m_initialized is never reset, so setup runs at most once per process.
				m_initialized = true;
				// Replay the activity starts seen before initialization
				while (m_count > m_reportedCount) {
					IOLSession.onActivityStart();
					m_reportedCount++;
				}
			}
		}
	}

	/**
	 * Example: two activities started before setup leave m_count at 2 and m_reportedCount at 0. A
	 * third start that completes setup replays two starts and reports its own, and both counters
	 * end at 3.
	 */
	public static void onStartActivity(Context context) {
		initSession(context);
		if (canLog()) {
			IOLSession.onActivityStart();
			m_reportedCount++;
		}
		m_count++;
	}

	public static void onStopActivity(Context context) {
		if (m_count == 0) {
			Log.w(TAG, "Activity.onStop() called without former call to onStart()");
			return;
		}
		m_count--;
		// Sends stops the SDK still expects even when logging is off. For example, with
		// m_reportedCount = 2 and m_count = 1, one onActivityStop is sent.
		while (m_reportedCount > m_count) {
			IOLSession.onActivityStop();
			m_reportedCount--;
		}
	}

	public static void onOpenSession(Context context) {
		initSession(context);
		if (canLog()) {
			Log.d(TAG, "startSession()");
			IOLSession.startSession();
		}
	}

	public static void onCloseSession() {
		if (canLog()) {
		}
	}

	private static void logEvent(String page) {
		if (canLog()) {
			Log.d(TAG, "logEvent("+page+")");
			IOLSession.logEvent(IOLEventType.ViewAppeared, page, null);
		}
	}

	public static void onOpenHome() {
		logEvent("HomePage");
	}

	public static void onOpenFlow() {
		logEvent("TopicPage");
	}

	public static void onOpenNews() {
		logEvent("ArticlePage");
	}

	public static void onOpenCgu() {
		logEvent("CompanyCommunicationPage");
	}
	
	public static void onOpenAbout() {
		logEvent("CompanyCommunicationPage");
	}
}
