// Stand-in for Facebook Audience Network (com.facebook.ads): banner sizes in dp (width -1 = full width).
package com.facebook.ads;

public final class AdSize {
	public static final AdSize BANNER_HEIGHT_50 = new AdSize(-1, 50);
	public static final AdSize BANNER_HEIGHT_90 = new AdSize(-1, 90);
	public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize(-1, 250);

	private final int m_width, m_height;

	private AdSize(int width, int height) {
		m_width = width;
		m_height = height;
	}
}
