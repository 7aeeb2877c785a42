// Stand-in for the legacy Facebook Android SDK (com.facebook.android): a dialog failure.
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
