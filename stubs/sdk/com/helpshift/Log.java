// Stand-in for the Helpshift SDK (com.helpshift): logs sent along with support requests (here to logcat).
package com.helpshift;

public final class Log {
	private Log() {
	}

	public static int e(String tag, String message) {
		return android.util.Log.e(tag, message);
	}
}
