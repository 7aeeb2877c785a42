// Stand-in for the Adjust install-attribution SDK 3.x (com.adjust.sdk), with no Adjust server:
// session calls are accepted and dropped.
package com.adjust.sdk;

import android.app.Activity;

public final class Adjust {
	private Adjust() {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause() {
	}
}
