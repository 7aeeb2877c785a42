package com.video.adsdk;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static int closebox = de.guj.ems.mobile.sdk.R.drawable.closebutton;
	}
}
