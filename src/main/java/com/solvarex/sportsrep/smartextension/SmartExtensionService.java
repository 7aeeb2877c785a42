/*
 * Runs the extension service: it records in preferences whether registration succeeded, opens the
 * link of a notification event when its action button is pressed, and hands the host its
 * registration details. It does not keep running while connected.
 */
package com.solvarex.sportsrep.smartextension;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonyericsson.smartextension.NotificationUtil2;

public class SmartExtensionService extends ExtensionService {
	public static final String EXTENSION_KEY = "com.solvarex.sportsrep.smartextension.key";
	public static final String EXTENSION_SPECIFIC_ID = "APPY";

	public SmartExtensionService() {
		// The same key is published in the registration values, tying this service to that
		// registration.
		super(EXTENSION_KEY);
	}

	@Override
	public void onRegisterResult(boolean registered) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("smartextension_register", registered);
		// apply updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}

	@Override
	protected void onViewEvent(Intent intent) {
		// This happens when an action button is pressed.
		String action = intent.getStringExtra("action");

		if ("action_1".equals(action))
		{
			// The action was pressed. Open the event link on the phone.
			int eventId = intent.getIntExtra("event_id", -1);

			NotificationUtil2.Event event = NotificationUtil2.getEvent(this, eventId);
			if (event != null)
				platformRequest(event.link);
		}
	}

	private void platformRequest(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    // NEW_TASK is required to start an activity from a service context; CLEAR_TASK clears any
	    // existing task of the target first.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	@Override
	protected RegistrationInformation getRegistrationInformation() {
		return new SmartExtensionRegistrationInformation(this);
	}

	@Override
	protected boolean keepRunningWhenConnected() {
		return false;
	}
}
