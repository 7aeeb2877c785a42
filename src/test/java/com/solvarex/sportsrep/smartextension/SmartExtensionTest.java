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
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.solvarex.sportsrep.DeepLinkActivity;
import com.solvarex.sportsrep.notifs.NotificationService;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appstart.AppStart;

/** The watch host app registers the extension, receives alerts as events, opens their pictures and links. */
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
			Class<? extends Service> cls = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
		}
	}

	/** A broadcast of the host app to the extension's receiver. */
	private void host(String action, Intent extras) throws Exception {
		app.sendBroadcast(new Intent(AEF + action).putExtras(extras));
		runServices();
	}

	/** The host app's rows of one table, each as "column=value" strings. */
	private List<List<String>> hostRows(String path) {
		List<List<String>> rows = new ArrayList<>();
		try (Cursor c = app.getContentResolver().query(Uri.parse("content://" + AEF + path), null, null, null, "_id")) {
			while (c != null && c.moveToNext()) {
				List<String> row = new ArrayList<>();
				for (int i = 0; i < c.getColumnCount(); i++) {
					row.add(c.getColumnName(i) + "=" + c.getString(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	private void registered() throws Exception {
		AppStart.server();
		Robolectric.setupContentProvider(HostProvider.class, AEF + "registration");
		Robolectric.setupContentProvider(HostProvider.class, AEF + "notification");
		// the host app holds the permission that guards the receiver; here its broadcasts come from this process
		shadowOf(app).grantPermissions(AEF + "HOSTAPP_PERMISSION");
		host("registration.EXTENSION_REGISTER_REQUEST", new Intent());
	}

	/** A news alert pushed to the phone; waits until the host app has as many events as expected. */
	private void push(String articleId, int events) throws Exception {
		app.startService(new Intent(app, NotificationService.class).setAction(NotificationService.ACTION_PUSH)
			.putExtra("articleId", articleId).putExtra("tagId", "12").putExtra("tagName", "Premier League"));
		runServices();
		AppStart.settle(300);
		assertTrue(AppStart.await(() -> hostRows("notification/event").size() == events, 20000));
	}

	@Test
	public void watchShowsAlerts() throws Exception {
		registered();
		assertTrue(hostRows("registration/extension").get(0).contains("configurationActivity=" + SmartExtensionPreferenceActivity.class.getName()));
		assertTrue(hostRows("notification/source").get(0).contains("extension_specific_id=APPY"));

		push("1025", 1);
		List<String> event = hostRows("notification/event").get(0);
		assertTrue(event.contains("display_name=Premier League"));
		assertTrue(event.contains("title=Captain ruled out for a month"));
		String link = "sportsrep://news?regionid=1&articleid=1025&tagid=12&tagname=Premier%20League&source=smartextension";
		assertTrue(event.contains("friend_key=" + link));

		// the host app shows the picture from the extension's provider
		Uri image = Uri.parse(event.stream().filter(s -> s.startsWith("imageUri=")).findFirst().get().substring(9));
		assertEquals("image/png", app.getContentResolver().getType(image));
		// not closed: closing a ParcelFileDescriptor under Java 17 needs java.io opened to Robolectric
		InputStream in = app.getContentResolver().openInputStream(image);
		assertEquals(200, BitmapFactory.decodeStream(in).getWidth());

		// "view in phone" on the watch opens the article in the app
		host("notification.VIEW_EVENT_DETAIL", new Intent().putExtra("action", "action_1").putExtra("event_id", 1));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(link, view.getDataString());
		assertEquals(DeepLinkActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
	}

	@Test
	public void watchSettingsAndUnknownEvents() throws Exception {
		registered();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("smartextension_register", false));
		// the user turns pictures off in the extension's settings, opened from the host app
		android.preference.PreferenceActivity settings = (android.preference.PreferenceActivity)AppStart.start(new Intent(app, SmartExtensionPreferenceActivity.class));
		ListView list = settings.getListView();
		list.performItemClick(null, 1, 1);
		push("1025", 1);
		assertTrue(hostRows("notification/event").get(0).stream().noneMatch(s -> s.contains("content://")));
		// then the news
		list.performItemClick(null, 0, 0);
		push("1020", 1);

		// unknown events and other actions open nothing
		host("notification.VIEW_EVENT_DETAIL", new Intent().putExtra("action", "action_1").putExtra("event_id", 99));
		host("notification.VIEW_EVENT_DETAIL", new Intent().putExtra("action", "action_2").putExtra("event_id", 1));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openOutputStream(
			Uri.parse("content://com.solvarex.sportsrep.smartextension.provider/http/127.0.0.1/i.img")));
	}
}
