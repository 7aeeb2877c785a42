// Stand-in for the G+J EMS ad SDK (de.guj.ems.mobile.sdk): holds the application context.
package de.guj.ems.mobile.sdk.util;

import android.content.Context;

public final class SdkUtil {
	private static Context s_context;

	private SdkUtil() {
	}

	public static void setContext(Context context) {
		s_context = context;
	}
}
