/*
 * Reads build-specific values from string resources. getCustomerId reads a static field named FOR
 * on Build.VERSION by reflection, but only when the package id is nonzero. It returns null
 * otherwise or on any failure.
 */
package com.intel.lovell;

import android.content.Context;

import com.solvarex.sportsrep.R;

public final class Lovell {
	private Lovell() {}
	
	public static String getCustomerId(Context context) {
		String id = null;
		if (getPackageId(context) != 0) {
			try {
				Class CLASS = Class.forName("android.os.Build$VERSION");
				id = (String) CLASS.getDeclaredField("FOR").get(CLASS);
			} catch (Throwable ignored) {
			}
		}
		return id;
	}
	
	public static int getPackageId(Context context) {
		// Throws NumberFormatException if the resource text is not an integer.
		return Integer.parseInt(context.getString(R.string.package_id_lovell));
	}
	
	public static String getFlurryId(Context context) {
		return context.getString(R.string.flurry_api_key_lovell);
	}
}
