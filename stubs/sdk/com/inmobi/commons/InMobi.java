// Stand-in for the InMobi SDK (com.inmobi.commons): SDK set-up; no ad server behind it.
package com.inmobi.commons;

import android.app.Activity;
import android.location.Location;

public final class InMobi {
	private InMobi() {
	}

	public static String getVersion() {
		return "stand-in";
	}

	public static void initialize(Activity activity, String appId) {
	}

	public static void setCurrentLocation(Location location) {
	}
}
