/*
 * Shows the display settings screen, hiding the "mag" entry on handsets. It listens to
 * SharedPreferences from onCreate until onDestroy and, on every change, rewrites the font size
 * summary to show the selected entry's label.
 */
package com.solvarex.sportsrep;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;

import com.solvarex.sportsrep.stats.Stats;

public class DisplayActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		addPreferencesFromResource(R.xml.display);

		SharedPreferences prefs = getSharedPreferences();
		prefs.registerOnSharedPreferenceChangeListener(this);

		if (!Config.isTablet(this)) // handsets
			removePreference("mag");

		// A null key seeds the summary once at startup; the handler ignores the key anyway.
		onSharedPreferenceChanged(prefs, null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Stats.onOpenSettings("display");
	}

	@Override
	protected void onDestroy() {
		SharedPreferences prefs = getSharedPreferences();
		prefs.unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// force pref value as summary
		ListPreference font_size = (ListPreference) findPreference("fontSize_");
		// getEntry gives the label of the current value, not the stored value itself.
		font_size.setSummary(getString(R.string.settings_font_size_summary, font_size.getEntry()));
	}

}
