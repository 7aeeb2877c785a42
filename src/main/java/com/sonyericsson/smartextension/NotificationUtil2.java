/*
 * Reads the preference flags that decide whether the smart extension is active, and converts
 * between an Event holder and rows of the notification event content provider. addEvent flattens
 * an Event into ContentValues, swapping image URLs for provider URIs through
 * SmartExtensionProvider when images are enabled. getEvent queries one row by id and maps those
 * URIs back to URLs. The link travels in the friend_key column, so an event written by addEvent
 * can be read back by getEvent.
 */
package com.sonyericsson.smartextension;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.solvarex.sportsrep.smartextension.SmartExtensionProvider;
import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;

public class NotificationUtil2 {
	/**
	 * Both flags must hold. Registration defaults to false and enabling defaults to true, so with
	 * no stored preferences the result is false; the enable switch only matters once
	 * "smartextension_register" is true.
	 */
	public static boolean isEnabled(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean registered = prefs.getBoolean("smartextension_register", false);
		boolean enabled = prefs.getBoolean("smartextension_enable", true);

		return registered && enabled;
	}

	/**
	 * Delegates field by field, passing link as the url argument; event must be non-null.
	 */
	public static boolean addEvent(final Context context, final Event event) {
		return addEvent(context, event.displayName, event.profileImageUrl, event.title, event.message, event.imageUrl, event.publishedTime, event.link);
	}

	/**
	 * Returns true only when a source id was found and the insert returned non-null; otherwise it
	 * returns false.
	 */
	public static boolean addEvent(final Context context, final String displayName, final String profileImageUrl, final String title, final String message, final String imageUrl, final long publishedTime, final String url) {

		boolean result = false;

		// -1 means no source id was found, so nothing is inserted and the method returns false.
		long sourceId = NotificationUtil.getSourceId(context, "APPY");
		if (sourceId != -1) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean showImages = prefs.getBoolean("smartextension_images", true);

			// Insert all data for the extension.
			ContentValues values = new ContentValues();
			values.put("sourceId", sourceId);
			values.put("display_name", displayName);
			// With the images preference off, neither image column is written, so getEvent later
			// reads them as absent.
			if (showImages) {
				values.put("profile_image_uri", SmartExtensionProvider.getUri(context, profileImageUrl));
			}
			values.put("title", title);
			values.put("message", message);
			if (showImages) {
				values.put("imageUri", SmartExtensionProvider.getUri(context, imageUrl));
			}
			values.put("publishedTime", publishedTime);
			values.put("readStatus", false);
			values.put("personal", 1);
			// The link is stored under friend_key, and getEvent reads it back from there into
			// Event.link.
			values.put("friend_key", url);

			if (NotificationUtil.addEvent(context, values) != null) {
				result = true;
			}
		}

		return result;
	}

	public static Event getEvent(final Context context, final int eventId) {
		Cursor cursor = null;

		try {
			// The selection is built from the int id, and moveToFirst takes the first matching row
			// and ignores any others.
			cursor = context.getContentResolver().query(Notification.Event.URI, null, "_id=" + eventId, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				Event event = new Event();
				event.displayName = cursor.getString(cursor.getColumnIndex("display_name"));
				String profileImageUri = cursor.getString(cursor.getColumnIndex("profile_image_uri"));
				// Turns the stored provider URI back into a URL, reversing the mapping done in
				// addEvent.
				event.profileImageUrl = SmartExtensionProvider.getUrl(context, profileImageUri);
				event.title = cursor.getString(cursor.getColumnIndex("title"));
				event.message = cursor.getString(cursor.getColumnIndex("message"));
				String imageUri = cursor.getString(cursor.getColumnIndex("imageUri"));
				event.imageUrl = SmartExtensionProvider.getUrl(context, imageUri);
				event.publishedTime = cursor.getLong(cursor.getColumnIndex("publishedTime"));
				event.link = cursor.getString(cursor.getColumnIndex("friend_key"));
				return event;
			}
		} catch (Exception e) {
			// any failure reads as a missing event
		} finally {
			// Runs on every path, including the early return of a found event.
			if (cursor != null) {
				cursor.close();
			}
		}
		// Reached when the cursor is null or empty, or when any exception was swallowed above.
		return null;
	}

	/**
	 * Plain mutable holder whose fields map one to one onto the columns used by addEvent and
	 * getEvent.
	 */
	public static class Event {
		public String displayName;
		public String profileImageUrl;
		public String title;
		public String message;
		public String imageUrl;
		public long publishedTime;
		public String link;
	}
}
