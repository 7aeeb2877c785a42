// Stand-in for the G+J EMS ad SDK's resource class (de.guj.ems.mobile.sdk.R), read by the
// first commit's com.video.adsdk.R: its close button is a framework drawable.
package de.guj.ems.mobile.sdk;

public final class R {
	public static final class drawable {
		public static int closebutton = android.R.drawable.ic_menu_close_clear_cancel;
	}
}
