// Stand-in for the Localytics analytics SDK (com.localytics.android), with no Localytics server:
// every call is accepted and dropped.
package com.localytics.android;

import android.content.Context;
import android.location.Location;

import java.util.Map;

/**
 * Every method is empty, so no session, event, location or profile data is kept or uploaded.
 */
public final class Localytics {
	private Localytics() {
	}

	public static void integrate(Context context) {
	}

	public static void setLoggingEnabled(boolean enabled) {
	}

	public static void setSessionTimeoutInterval(long seconds) {
	}

	public static void openSession() {
	}

	public static void closeSession() {
	}

	public static void upload() {
	}

	public static void setCustomerId(String customerId) {
	}

	public static void setIdentifier(String key, String value) {
	}

	public static void setLocation(Location location) {
	}

	public static void setCustomDimension(int dimension, String value) {
	}

	public static void setProfileAttribute(String attribute, String value) {
	}

	public static void setProfileAttribute(String attribute, String[] values) {
	}

	public static void tagScreen(String screen) {
	}

	public static void tagEvent(String event, Map<String, String> attributes, long customerValueIncrease) {
	}
}
