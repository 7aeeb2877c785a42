// Stand-in for the INFOnline audience-measurement library (de.infonline.lib), with no INFOnline
// server: session calls and events are accepted and dropped.
package de.infonline.lib;

import android.content.Context;

public final class IOLSession {
	private IOLSession() {
	}

	public static void initIOLSession(Context context, String offerIdentifier) {
	}

	public static void startSession() {
	}

	public static void onActivityStart() {
	}

	public static void onActivityStop() {
	}

	public static void logEvent(IOLEventType type, String code, String comment) {
	}
}
