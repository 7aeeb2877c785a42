package com.solvarex.sportsrep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.ext.preference.Preferences;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import appstart.AppStart;
import stubserver.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** A returning user's start (Home), then Home's Settings menu item. */
	public static Activity settings() throws Exception {
		AppStart.server();
		Application app = RuntimeEnvironment.getApplication();
		Preferences.getSharedPreferences(app, SplashActivity.class).edit().putLong("time", 1).commit();
		// the digest drawer was opened this month, so Home does not bounce it (Robolectric cannot host its LocalActivityManager)
		Calendar cal = Calendar.getInstance();
		Preferences.getSharedPreferences(app, HomeActivity.class).edit()
				.putInt("bounce", (cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH)) * 1000 + 999).commit();
		AppStart.start(AppStart.launcherIntent());
		Activity home = AppStart.follow(10000);
		assertTrue(home instanceof HomeActivity);
		shadowOf(home).clickMenuItem(R.id.settings);
		return AppStart.follow(5000);
	}

	/** Taps a list row (a preference by key, or a row showing the text) and lets the app run. */
	public static void tap(Activity screen, String keyOrText) {
		ListView list = screen instanceof android.preference.PreferenceActivity ? ((android.preference.PreferenceActivity) screen).getListView()
				: (ListView) screen.findViewById(screen instanceof RegionsActivity ? R.id.regions : R.id.providers);
		tap(list, keyOrText);
	}

	public static void tap(ListView list, String keyOrText) {
		AppStart.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			View row = adapter.getView(i, null, list);
			boolean match = item instanceof Preference ? keyOrText.equals(((Preference) item).getKey()) : AppStart.texts(row).contains(keyOrText);
			if (match) {
				if (row.hasOnClickListeners())
					row.performClick();
				else
					list.performItemClick(row, i, adapter.getItemId(i));
				AppStart.settle(100);
				return;
			}
		}
		fail("no row " + keyOrText);
	}

	/** Opens a settings entry and returns the screen it starts. */
	public static Activity open(Activity screen, String key) throws Exception {
		tap(screen, key);
		return AppStart.follow(5000);
	}

	/** Picks an item in the open dialog's list. */
	public static void choose(String item) {
		tap(ShadowAlertDialog.getLatestAlertDialog().getListView(), item);
	}

	static Preference pref(Activity screen, String key) {
		return ((android.preference.PreferenceActivity) screen).findPreference(key);
	}

	static boolean requested(String prefix, String... parts) throws Exception {
		for (String r : AppStart.server().getRequests())
			if (r.startsWith(prefix) && Arrays.stream(parts).allMatch(r::contains))
				return true;
		return false;
	}

	// J32
	@Test
	public void settingsReachEveryScreen() throws Exception {
		Activity settings = settings();
		List<String> texts = AppStart.texts(settings.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Region", "International", "Sources", "Sports Rep account", "Not logged in",
				"Sports Rep premium", "Remove adverts")));
		assertNull(pref(settings, "debug"));
		String[][] screens = {{"regions", "RegionsActivity"}, {"providers", "ProvidersActivity"}, {"account", "AccountActivity"},
				{"subscription", "SubscriptionActivity"}, {"display", "DisplayActivity"}, {"notifs", "NotificationsActivity"},
				{"offline_settings", "OfflineActivity"}, {"advanced", "AdvancedActivity"}, {"help", "HelpActivity"}, {"about", "AboutActivity"}};
		for (String[] s : screens) {
			Activity screen = open(settings, s[0]);
			assertEquals(s[1], screen.getClass().getSimpleName());
			screen.finish();
		}
	}

	// J32: the entries that depend on the state
	@Test
	public void settingsEntriesFollowState() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		com.solvarex.sportsrep.accounts.Account account = new com.solvarex.sportsrep.accounts.Account();
		account.id = "1001";
		account.email = "ann@example.org";
		try {
			com.solvarex.sportsrep.accounts.AccountManager.setAccount(app, account);
			Preferences.getSharedPreferences(app).edit().putBoolean("debug", true).commit();
			Activity settings = settings();
			assertEquals("ann@example.org", pref(settings, "account").getSummary());
			assertTrue(((android.preference.CheckBoxPreference) pref(settings, "account")).isChecked());
			assertEquals("DebugActivity", open(settings, "debug").getClass().getSimpleName());
		} finally {
			com.solvarex.sportsrep.accounts.AccountManager.setAccount(app, null);
		}
	}

	// J33
	@Test
	public void otherRegionRestartsHome() throws Exception {
		Activity regions = open(settings(), "regions");
		tap(regions, "France");
		assertTrue(AppStart.await(() -> {
			try {
				return requested("GET /Config/GetSession", "RegionId=3");
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		assertTrue(requested("GET /Config/GetConfig", "RegionId=3", "OldRegionId=1"));
		Activity home = AppStart.follow(5000);
		assertTrue(home instanceof HomeActivity);
		assertEquals("reset", home.getIntent().getStringExtra("arg0"));
		assertTrue(AppStart.await(() -> {
			try {
				return requested("GET /Flow/GetHome", "RegionId=3");
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		// the region's favourites were put aside for a return
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("favorites.xml.1").exists());
	}

	// J33: same region, and a failed change
	@Test
	public void sameRegionCloses() throws Exception {
		Activity regions = open(settings(), "regions");
		tap(regions, "International");
		assertTrue(regions.isFinishing());
		CmsServer server = AppStart.server();
		int before = server.getRequests().size();
		regions = open(settings(), "regions");
		server.setFailure(500);
		try {
			tap(regions, "United Kingdom");
			AppStart.settle(2000);
		} finally {
			server.setFailure(0);
		}
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("NEXT " + next + " " + (next != null ? next.getExtras() : null));
		System.out.println(server.getRequests().subList(before, server.getRequests().size()));
		assertNull(next);
		ListView list = (ListView) regions.findViewById(R.id.regions);
		android.widget.CheckedTextView uk = (android.widget.CheckedTextView) list.getChildAt(2).findViewById(R.id.check);
		assertFalse(uk.isChecked());
	}

	// J34
	@Test
	public void categoryTogglesProvidersSavedOnLeaving() throws Exception {
		Activity providers = open(settings(), "providers");
		tap(providers, "Agencies");
		providers.onBackPressed();
		assertTrue(AppStart.await(() -> {
			try {
				return requested("GET /Flow/UpdateProviders") || requested("POST /Flow/UpdateProviders");
			} catch (Exception e) {
				return false;
			}
		}, 5000));
		System.out.println(AppStart.server().getRequests());
	}

	// J35
	@Test
	public void notificationSettings() throws Exception {
		Activity notifs = open(settings(), "notifs");
		tap(notifs, "breaking_news");
		for (String key : new String[] {"notifs_delay", "notifs_silent", "notifs_sound_", "notifs_once"})
			assertFalse(key, pref(notifs, key).isEnabled());
		tap(notifs, "custom_news");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println(Arrays.toString(((android.ext.preference.MultiSelectListPreference) pref(notifs, "custom_news")).getEntries()));
		System.out.println(Arrays.toString(((android.ext.preference.MultiSelectListPreference) pref(notifs, "custom_news")).getEntryValues()));
		choose("Transfers");
		choose("Premier League");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.settle(200);
		assertEquals("2 topics selected", pref(notifs, "custom_news").getSummary());
		assertTrue(pref(notifs, "notifs_delay").isEnabled());
		tap(notifs, "notifs_sound_");
		choose("Silent");
		assertFalse(pref(notifs, "notifs_once").isEnabled());
		notifs.finish();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		System.out.println(service);
	}

	// J36
	@Test
	public void offlineSettingsClearCache() throws Exception {
		Activity offline = open(settings(), "offline_settings");
		System.out.println(pref(offline, "offline_clear").getSummary());
		tap(offline, "offline_clear");
		assertEquals("0.0 MB used", pref(offline, "offline_clear").getSummary());
		tap(offline, "offline_topics");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println(AppStart.texts(dialog.getWindow().getDecorView()));
		offline.finish();
		System.out.println(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	// J37
	@Test
	public void displayAndAdvancedSettings() throws Exception {
		Activity settings = settings();
		Activity display = open(settings, "display");
		tap(display, "fontSize_");
		choose("Large");
		assertEquals("Large", pref(display, "fontSize_").getSummary());
		tap(display, "night");
		display.finish();
		Activity advanced = open(settings, "advanced");
		tap(advanced, "sample_size");
		choose("Quarter");
		assertEquals("Quarter", pref(advanced, "sample_size").getSummary());
		assertEquals(4, android.ext.graphics.BitmapFactory.getSampleSize(advanced));
	}
}
