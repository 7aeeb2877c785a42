package com.solvarex.sportsrep.smartextension;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.solvarex.sportsrep.notifs.NotificationService;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appstart.AppStart;

/** J52: the watch host app registers the extension, receives alerts as events, opens their pictures and links. */
@RunWith(RobolectricTestRunner.class)
public class SmartExtensionTest {

	private static final String AEF = "com.sonyericsson.extras.liveware.aef.";
	private final Application app = RuntimeEnvironment.getApplication();
	private int startId;

	/** The host app's registration and notification providers: each path a table, each inserted key a column. */
	public static class HostProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			return true;
		}

		private String table(Uri uri) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + uri.getPathSegments().get(0) + " (_id INTEGER PRIMARY KEY)");
			return uri.getPathSegments().get(0);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			String table = table(uri);
			for (String key : values.keySet()) {
				try {
					db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key);
				} catch (SQLException e) {
					// already there
				}
			}
			return ContentUris.withAppendedId(uri, db.insert(table, null, values));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query(table(uri), projection, selection, args, null, null, order);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	/** Runs the services the app has started, as the system would. */
	@SuppressWarnings("unchecked")
	private void runServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			System.out.println("service " + intent);
			Class<? extends Service> cls = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
		}
	}

	private Cursor events() {
		return app.getContentResolver().query(Uri.parse("content://" + AEF + "notification/event"), null, null, null, "_id");
	}

	@Test
	public void watchShowsAlerts() throws Exception {
		AppStart.server();
		Robolectric.setupContentProvider(HostProvider.class, AEF + "registration");
		Robolectric.setupContentProvider(HostProvider.class, AEF + "notification");
		// the host app holds the permission that guards the receiver; here the broadcasts come from this process
		shadowOf(app).grantPermissions(AEF + "HOSTAPP_PERMISSION");

		app.sendBroadcast(new Intent(AEF + "registration.EXTENSION_REGISTER_REQUEST"));
		runServices();
		System.out.println("registered " + PreferenceManager.getDefaultSharedPreferences(app).getAll());
		try (Cursor c = app.getContentResolver().query(Uri.parse("content://" + AEF + "notification/source"), null, null, null, null)) {
			System.out.println("sources " + c.getCount());
		}

		app.startService(new Intent(app, NotificationService.class).setAction(NotificationService.ACTION_PUSH)
			.putExtra("articleId", "1025").putExtra("tagId", "12").putExtra("tagName", "Premier League"));
		runServices();
		assertTrue(AppStart.await(() -> { try (Cursor c = events()) { return c.getCount() > 0; } }, 20000));
		long id;
		String image, link;
		try (Cursor c = events()) {
			c.moveToFirst();
			for (int i = 0; i < c.getColumnCount(); i++) System.out.println(c.getColumnName(i) + "=" + c.getString(i));
			id = c.getLong(c.getColumnIndex("_id"));
			image = c.getString(c.getColumnIndex("imageUri"));
			link = c.getString(c.getColumnIndex("friend_key"));
		}
		// not closed: closing a ParcelFileDescriptor under Java 17 needs java.io opened to Robolectric
		InputStream in = app.getContentResolver().openInputStream(Uri.parse(image));
		Bitmap bmp = BitmapFactory.decodeStream(in);
		System.out.println("image " + bmp.getWidth() + "x" + bmp.getHeight());
		app.sendBroadcast(new Intent(AEF + "notification.VIEW_EVENT_DETAIL").putExtra("action", "action_1").putExtra("event_id", (int)id));
		runServices();
		System.out.println("next " + shadowOf(app).getNextStartedActivity());
	}
}
