/*
 * Tests the settings screens, starting each one from a returning user's Home. The static helpers
 * are shared with other test classes. settings launches the app and opens Settings, keeping the
 * server and Home in static fields. tap finds a list row by preference key or shown text and
 * clicks it. open taps an entry and follows the activity it starts. choose picks an item in the
 * latest dialog. The tests check that entries follow the account and debug state, what a region
 * change requests, and that provider, notification, offline, display and advanced choices take
 * effect.
 */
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

	/**
	 * Set by settings(); requested searches this server's log.
	 */
	public static CmsServer server;
	/**
	 * Home from the last settings() call; displayAndAdvancedSettings reads its font size, night
	 * mode and links after changing them.
	 */
	public static BaseActivity home;

	/** A returning user's start (Home), then Home's Settings menu item. */
	public static Activity settings() throws Exception {
		server = AppStart.server();
		Application app = RuntimeEnvironment.getApplication();
		// The Splash "time" preference is written before the launch starts.
		Preferences.getSharedPreferences(app, SplashActivity.class).edit().putLong("time", 1).commit();
		AppStart.start(AppStart.launcherIntent());
		home = (BaseActivity) AppStart.follow(10000);
		assertTrue(home instanceof HomeActivity);
		shadowOf(home).clickMenuItem(R.id.settings);
		return AppStart.follow(5000);
	}

	/** Taps a list row (a preference by key, or a row showing the text) and lets the app run. */
	public static void tap(Activity screen, String keyOrText) {
		// PreferenceActivity screens use their own list. Otherwise the regions list is used on
		// RegionsActivity, and the providers list on any other screen.
		ListView list = screen instanceof android.preference.PreferenceActivity ? ((android.preference.PreferenceActivity) screen).getListView()
				: (ListView) screen.findViewById(screen instanceof RegionsActivity ? R.id.regions : R.id.providers);
		tap(list, keyOrText);
	}

	public static void tap(ListView list, String keyOrText) {
		// The wait's result is ignored; if the list stays empty, no row matches and the fail below
		// reports the missing row.
		AppStart.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// getView with a null convertView builds a new row only to read its texts and click
			// it.
			View row = adapter.getView(i, null, list);
			// Preferences are matched by key only. Other rows match when any text they show equals
			// keyOrText.
			boolean match = item instanceof Preference ? keyOrText.equals(((Preference) item).getKey()) : AppStart.texts(row).contains(keyOrText);
			if (match) {
				// A row with its own click listener gets the click directly; otherwise the click
				// goes through the list as an item click with the row's position and id.
				if (row.hasOnClickListeners())
					row.performClick();
				else
					list.performItemClick(row, i, adapter.getItemId(i));
				// Only the first matching row is clicked.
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

	public static Preference pref(Activity screen, String key) {
		return ((android.preference.PreferenceActivity) screen).findPreference(key);
	}

	/**
	 * prefix holds the method and path, such as "GET /Config/GetSession", so it is matched at the
	 * start of the logged request; parts may appear anywhere in it.
	 */
	public static boolean requested(String prefix, String... parts) {
		for (String r : server.getRequests())
			if (r.startsWith(prefix) && Arrays.stream(parts).allMatch(r::contains))
				return true;
		return false;
	}

	@Test
	public void settingsReachEveryScreen() throws Exception {
		Activity settings = settings();
		List<String> texts = AppStart.texts(settings.getWindow().getDecorView());
		// The current region's name must be shown, and it is looked up from the region id the API
		// reports.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Region", region(com.solvarex.sportsrep.cms.API.getRegionId()), "Sources", "Sports Rep account", "Not logged in",
				"Sports Rep premium", "Remove adverts")));
		// The debug entry is absent unless the debug preference is set, as the next test does.
		assertNull(pref(settings, "debug"));
		// Each pair holds a preference key and the simple class name of the screen it must open.
		String[][] screens = {{"regions", "RegionsActivity"}, {"providers", "ProvidersActivity"}, {"account", "AccountActivity"},
				{"subscription", "SubscriptionActivity"}, {"display", "DisplayActivity"}, {"notifs", "NotificationsActivity"},
				{"offline_settings", "OfflineActivity"}, {"advanced", "AdvancedActivity"}, {"help", "HelpActivity"}, {"about", "AboutActivity"}};
		for (String[] s : screens) {
			Activity screen = open(settings, s[0]);
			assertEquals(s[1], screen.getClass().getSimpleName());
			screen.finish();
		}
	}

	// The entries that depend on the state
	@Test
	public void settingsEntriesFollowState() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		com.solvarex.sportsrep.accounts.Account account = new com.solvarex.sportsrep.accounts.Account();
		account.id = "1001";
		account.email = "ann@example.org";
		try {
			// The account and debug flag are stored before settings() so the screen is built with
			// them; the finally block removes the account so later tests start logged out.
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

	public static String region(int id) {
		return com.solvarex.sportsrep.cms.API.getRegion(id).name;
	}

	@Test
	public void otherRegionRestartsHome() throws Exception {
		Activity regions = open(settings(), "regions");
		// The target region is 3, or 2 when the current region is already 3. For example, from 1
		// the target is 3, and from 3 it is 2.
		int from = com.solvarex.sportsrep.cms.API.getRegionId(), to = from == 3 ? 2 : 3;
		tap(regions, region(to));
		assertTrue(AppStart.await(() -> requested("GET /Config/GetSession", "RegionId=" + to), 10000));
		// The config request must name both the new region and the region being left.
		assertTrue(requested("GET /Config/GetConfig", "RegionId=" + to, "OldRegionId=" + from));
		Activity home = AppStart.follow(5000);
		assertTrue(home instanceof HomeActivity);
		// Home is restarted with "reset" as its first extra.
		assertEquals("reset", home.getIntent().getStringExtra("arg0"));
		assertTrue(AppStart.await(() -> requested("GET /Flow/GetHome", "RegionId=" + to), 10000));
		// the favourites of the region left are kept for a return
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("favorites.xml." + from).exists());
	}

	// Same region, and a failed change
	@Test
	public void sameRegionCloses() throws Exception {
		Activity regions = open(settings(), "regions");
		// The other region is 2, or 3 when the current region is 2.
		int current = com.solvarex.sportsrep.cms.API.getRegionId(), other = current == 2 ? 3 : 2;
		tap(regions, region(current));
		assertTrue(regions.isFinishing());
		regions = open(settings(), "regions");
		ListView list = (ListView) regions.findViewById(R.id.regions);
		// The stub server is set to fail with 500 for the change attempt and reset to 0 in the
		// finally block.
		server.setFailure(500);
		try {
			tap(regions, region(other));
			assertTrue(AppStart.await(() -> requested("GET /Config/GetConfig", "RegionId=" + other), 5000));
			// the check mark goes back to the current region
			assertTrue(AppStart.await(() -> {
				for (int i = 0; i < list.getChildCount(); i++)
					if (AppStart.texts(list.getChildAt(i)).contains(region(current))
							!= ((android.widget.Checkable) list.getChildAt(i).findViewById(R.id.check)).isChecked())
						return false;
				return true;
			}, 5000));
		} finally {
			server.setFailure(0);
		}
		// Empties the started-activity queue; no Home may have started, because the failed change
		// must not restart the app.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			assertNotEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(current, com.solvarex.sportsrep.cms.API.getRegionId());
	}

	@Test
	public void categoryTogglesProvidersSavedOnLeaving() throws Exception {
		Activity providers = open(settings(), "providers");
		tap(providers, "Agencies");
		tap(providers, "Blogs");
		ListView list = (ListView) providers.findViewById(R.id.providers);
		assertFalse(((android.widget.Checkable) list.getChildAt(1).findViewById(R.id.check)).isChecked());
		providers.onBackPressed();
		// The filter reaches the server only after leaving the screen, which is why the check
		// waits after onBackPressed; "%2C" is a URL-encoded comma.
		assertTrue(AppStart.await(() -> requested("GET /Flow/UpdateProviders", "Filter=8%2C7&"), 5000));
	}

	@Test
	public void notificationSettings() throws Exception {
		Activity notifs = open(settings(), "notifs");
		tap(notifs, "breaking_news");
		// Each of these four preferences must be disabled once breaking_news has been toggled.
		for (String key : new String[] {"notifs_delay", "notifs_silent", "notifs_sound_", "notifs_once"})
			assertFalse(key, pref(notifs, key).isEnabled());
		tap(notifs, "custom_news");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		choose("Grand Slams");
		choose("Premier League");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.settle(200);
		// Two topics picked in the multi-choice dialog give this summary and enable the delay and
		// once preferences again.
		assertEquals("2 topics selected", pref(notifs, "custom_news").getSummary());
		assertTrue(pref(notifs, "notifs_delay").isEnabled());
		assertTrue(pref(notifs, "notifs_once").isEnabled());
		tap(notifs, "notifs_sound_");
		choose("Silent");
		assertEquals("Silent", ((android.preference.ListPreference) pref(notifs, "notifs_sound_")).getEntry());
		// Choosing the Silent sound disables notifs_once.
		assertFalse(pref(notifs, "notifs_once").isEnabled());
		notifs.finish();
		assertTrue(startedService("notifs.intent.action.POLL"));
	}

	static boolean startedService(String action) {
		// Each call removes one intent from the started-service queue, so a later call cannot find
		// a service checked here.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			if (action.equals(i.getAction()))
				return true;
		return false;
	}

	@Test
	public void offlineSettingsClearCache() throws Exception {
		Activity offline = open(settings(), "offline_settings");
		assertEquals("Every day at 8:00", pref(offline, "offline_time").getSummary());
		// The cache must hold data before clearing, otherwise the later zero would prove nothing.
		assertTrue(android.ext.graphics.BitmapFactory.getDiskCacheSize() > 0);
		tap(offline, "offline_clear");
		// The summary is updated right away, while the disk cache is emptied later, so the size is
		// awaited separately.
		assertEquals("0.0 MB used", pref(offline, "offline_clear").getSummary());
		assertTrue(AppStart.await(() -> android.ext.graphics.BitmapFactory.getDiskCacheSize() == 0, 3000));
		tap(offline, "offline_topics");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		choose("Daily digest");
		choose("Latest news");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.settle(200);
		assertEquals("2 topics selected", pref(offline, "offline_topics").getSummary());
		offline.finish();
		assertTrue(startedService("offline.intent.action.SETUP"));
	}

	@Test
	public void displayAndAdvancedSettings() throws Exception {
		Activity settings = settings();
		Activity display = open(settings, "display");
		tap(display, "fontSize_");
		choose("Large");
		assertEquals("Large", pref(display, "fontSize_").getSummary());
		tap(display, "night");
		tap(display, "links");
		// The Large font size shows on Home as 20.
		assertEquals(20, home.getFontSize());
		assertTrue(home.isNightMode());
		assertFalse(home.hasLinks());
		Activity advanced = open(settings, "advanced");
		tap(advanced, "sample_size");
		choose("Quarter");
		assertEquals("Quarter", pref(advanced, "sample_size").getSummary());
		// The Quarter choice gives a bitmap sample size of 4.
		assertEquals(4, android.ext.graphics.BitmapFactory.getSampleSize(advanced));
	}
}
