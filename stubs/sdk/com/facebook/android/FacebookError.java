// Stand-in for the legacy Facebook Android SDK (com.facebook.android): an error the Graph API answered.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private final String m_type;

	public FacebookError(String message, String type) {
		super(message);
		m_type = type;
	}

	public String getErrorType() {
		return m_type;
	}
}
