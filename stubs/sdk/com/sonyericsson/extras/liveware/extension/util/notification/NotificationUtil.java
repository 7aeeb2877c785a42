// Stand-in for the Sony SmartExtension SDK (com.sonyericsson.extras.liveware): reads and writes
// the host app's notification provider.
package com.sonyericsson.extras.liveware.extension.util.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.extras.liveware.aef.notification.Notification;

public final class NotificationUtil {
	private NotificationUtil() {
	}

	/** The id of this package's source registered under extensionSpecificId, or -1. */
	public static long getSourceId(Context context, String extensionSpecificId) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Notification.Source.URI, new String[] { "_id" },
				"extension_specific_id = ? AND packageName = ?", new String[] { extensionSpecificId, context.getPackageName() }, null);
			return (cursor != null && cursor.moveToFirst()) ? cursor.getLong(0) : -1;
		} catch (RuntimeException e) {
			return -1;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/** The new event's URI, or null when the host app is missing or refuses it. */
	public static Uri addEvent(Context context, ContentValues values) {
		try {
			return context.getContentResolver().insert(Notification.Event.URI, values);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
