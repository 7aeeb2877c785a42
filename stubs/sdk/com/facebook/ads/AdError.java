// Stand-in for Facebook Audience Network (com.facebook.ads): the error a failed load reports.
package com.facebook.ads;

public class AdError {
	public static final AdError NO_FILL = new AdError(1001, "No fill (ad network stand-in)");

	private final int m_code;
	private final String m_message;

	public AdError(int code, String message) {
		m_code = code;
		m_message = message;
	}

	public String getErrorMessage() {
		return m_message;
	}
}
