package com.solvarex.sportsrep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.ext.preference.Preferences;
import android.widget.ListAdapter;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class J13ProbeTest {
	static Activity open(Activity s, String key) throws Exception {
		ListView list = ((android.preference.PreferenceActivity) s).getListView();
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			Object o = ad.getItem(i);
			if (o instanceof android.preference.Preference && key.equals(((android.preference.Preference) o).getKey())) {
				list.performItemClick(ad.getView(i, null, list), i, ad.getItemId(i));
				Activity n = AppStart.follow(8000);
				AppStart.settle(1500);
				return n;
			}
		}
		throw new AssertionError("no " + key);
	}
	static void dump(Activity s) {
		if (!(s instanceof android.preference.PreferenceActivity)) return;
		android.preference.PreferenceScreen ps = ((android.preference.PreferenceActivity) s).getPreferenceScreen();
		for (int i = 0; i < ps.getPreferenceCount(); i++) {
			android.preference.Preference p = ps.getPreference(i);
			System.out.println("PREF " + p.getKey() + " | " + p.getTitle() + " | " + p.getSummary() + " | " + p.isEnabled() + " | " + p.getIntent());
		}
	}
	@Test
	public void probe() throws Exception {
		AppStart.server();
		Object at = org.robolectric.util.ReflectionHelpers.callStaticMethod(Class.forName("android.app.ActivityThread"), "currentActivityThread");
		org.robolectric.util.ReflectionHelpers.setField(at, "mSystemContext", RuntimeEnvironment.getApplication().getBaseContext());
		Preferences.getSharedPreferences(RuntimeEnvironment.getApplication(), SplashActivity.class).edit().putLong("time", 1).commit();
		java.util.Calendar cal = java.util.Calendar.getInstance();
		Preferences.getSharedPreferences(RuntimeEnvironment.getApplication(), HomeActivity.class).edit().putInt("bounce", (cal.get(java.util.Calendar.YEAR) * 100 + cal.get(java.util.Calendar.MONTH)) * 1000 + 999).commit();
		Activity a = AppStart.start(AppStart.launcherIntent());
		Activity home = AppStart.follow(8000);
		AppStart.settle(1000);
		shadowOf(home).clickMenuItem(R.id.settings);
		Activity s = AppStart.follow(8000);
		AppStart.settle(500);
		int n = 2;
		for (String key : new String[] {"regions", "providers", "account", "subscription", "display", "notifs", "offline_settings", "advanced", "help", "about"}) {
			try {
				Activity x = open(s, key);
				AppStart.show(x, n++);
				dump(x);
			} catch (Throwable t) {
				System.out.println("FAIL " + key + ": " + t);
				t.printStackTrace(System.out);
			}
		}
	}
}
