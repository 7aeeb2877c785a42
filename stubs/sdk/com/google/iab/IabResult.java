// Stand-in for the in-app billing v3 helper (com.google.iab): the outcome of a billing call.
package com.google.iab;

public class IabResult {
	private final int m_response;
	private final String m_message;

	public IabResult(int response, String message) {
		m_response = response;
		m_message = message;
	}

	public boolean isSuccess() {
		return m_response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public String getMessage() {
		return m_message;
	}
}
