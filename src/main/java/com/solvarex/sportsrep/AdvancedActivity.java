/*
 * Shows the advanced settings from R.xml.advanced. The cache entry's summary shows the disk-cache
 * size in megabytes, and a click empties the cache on a background task. A preference-change
 * listener, registered in onCreate and removed in onDestroy, keeps the sample-size summary and
 * BitmapFactory's sample size in step with the stored value.
 */
package com.solvarex.sportsrep;

import android.content.SharedPreferences;
import android.ext.graphics.BitmapFactory;
import android.ext.os.SimpleAsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.solvarex.sportsrep.stats.Stats;

public class AdvancedActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		addPreferencesFromResource(R.xml.advanced);
		SharedPreferences prefs = getSharedPreferences();
		prefs.registerOnSharedPreferenceChangeListener(this);
		Preference cache = findPreference("cache_clear");
		cache.setSummary(size(BitmapFactory.getDiskCacheSize()));
		cache.setOnPreferenceClickListener(this);
		// Called once with a null key so the stored sample size is applied and summarized at
		// startup, before any change happens.
		onSharedPreferenceChanged(prefs, null);
	}
	
	@Override 
	protected void onResume() {
        super.onResume();
        Stats.onOpenSettings("advanced");
	}

	@Override
	protected void onDestroy() {
		getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// The guard skips the update when the screen has no sample_size preference.
		if (hasPreference("sample_size")) {
			ListPreference sample_size = (ListPreference) findPreference("sample_size");
        	sample_size.setSummary(getString(R.string.settings_sample_size_summary, sample_size.getEntry()));
        	// Throws NumberFormatException if the stored value is not numeric.
        	int sampleSize = Integer.parseInt(sample_size.getValue());
        	BitmapFactory.setSampleSize(sampleSize);
        }
	}
	
	private void clear() {
		new SimpleAsyncTask() {
			protected void doInBackground() throws Exception {
				// Turning the disk cache off and on again is the step that empties it.
				BitmapFactory.setDiskCacheEnabled(AdvancedActivity.this, false);
				BitmapFactory.setDiskCacheEnabled(AdvancedActivity.this, true);
			}
		}.execute();
	}
	
	private String size(long size) {
		String pattern = getString(R.string.settings_cache_clear_summary);
		// Bytes are converted to megabytes; for example, 5242880 bytes gives 5.0.
		return String.format(pattern, size / (float) (1024 * 1024));
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		String key = pref.getKey();
		switch (key) {
		case "cache_clear":
			clear();
			// The summary is set to 0 right away, before the background clear has finished.
			pref.setSummary(size(0));
			break;
		default:
			break;
		}
		return true;
	}
	
}
