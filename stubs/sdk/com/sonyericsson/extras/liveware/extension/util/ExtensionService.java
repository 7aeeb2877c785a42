// Stand-in for the Sony SmartExtension SDK (com.sonyericsson.extras.liveware): the extension service; it
// registers with the host app's providers on request and hands view events to onViewEvent.
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

public abstract class ExtensionService extends Service {
	private static final Uri EXTENSION_URI = Uri.parse("content://com.sonyericsson.extras.liveware.aef.registration/extension");

	protected final String mExtensionKey;

	public ExtensionService(String extensionKey) {
		mExtensionKey = extensionKey;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if ("com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST".equals(action) || Intent.ACTION_LOCALE_CHANGED.equals(action)) {
			onRegisterResult(register());
		} else if ("com.sonyericsson.extras.liveware.aef.notification.VIEW_EVENT_DETAIL".equals(action)) {
			onViewEvent(intent);
		}
		if (!keepRunningWhenConnected()) stopSelf(startId);
		return START_NOT_STICKY;
	}

	private boolean register() {
		try {
			RegistrationInformation info = getRegistrationInformation();
			if (getContentResolver().insert(EXTENSION_URI, info.getExtensionRegistrationConfiguration()) == null) return false;
			for (ContentValues source : info.getSourceRegistrationConfigurations()) {
				if (getContentResolver().insert(Notification.Source.URI, source) == null) return false;
			}
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public abstract void onRegisterResult(boolean success);

	protected void onViewEvent(Intent intent) {
	}

	protected abstract RegistrationInformation getRegistrationInformation();

	protected abstract boolean keepRunningWhenConnected();
}
