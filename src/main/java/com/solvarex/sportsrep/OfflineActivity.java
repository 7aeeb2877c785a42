/*
 * Builds the offline-reading settings screen from an XML resource: a multi-select list of favorite
 * tags with some automatic favorites placed first, a time setting, an images checkbox and a
 * cache-clearing item that shows the current cache size. onCreate registers the activity as a
 * shared-preference listener and onDestroy unregisters it, and every change recomputes the time
 * and topic summaries. Clicking the clear item empties the content cache and the image disk cache
 * on a background task. Closing the screen through finish reports the chosen settings to Stats and
 * starts the offline service.
 */
package com.solvarex.sportsrep;

import android.content.SharedPreferences;
import android.ext.graphics.BitmapFactory;
import android.ext.os.SimpleAsyncTask;
import android.ext.preference.MultiSelectListPreference;
import android.ext.preference.TimePreference;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.solvarex.sportsrep.cms.Cache;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.db.Database;
import com.solvarex.sportsrep.offline.Offline;
import com.solvarex.sportsrep.stats.Stats;

import java.util.ArrayList;
import java.util.Collections;

public class OfflineActivity extends PreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		addPreferencesFromResource(R.xml.offline);

		// Get the shared preferences
		SharedPreferences preferences = getSharedPreferences();
		preferences.registerOnSharedPreferenceChangeListener(this);

		ArrayList<Tag> tags = Database.loadFavorites(this);
		// Sorting happens before the automatic favorites are inserted, so only the loaded
		// favorites are alphabetical and the inserted ones stay at the top.
		Collections.sort(tags, Tag.ORDER_BY_NAME);	// Sort tags

		// Add auto favorites
		int index = 0;
		// Each call inserts at index and returns the next free slot, so the automatic favorites
		// keep this call order ahead of the sorted list. For example, if only -1015 and -1000
		// qualify, they land at positions 0 and 1.
		index = addTag(-1015, index, tags);
		index = addTag(-1005, index, tags);
		index = addTag(-1000, index, tags);
		index = addTag(-1006, index, tags);
		index = addTag(-1008, index, tags);
		index = addTag(-1009, index, tags);
		index = addTag(-1001, index, tags);
		addTag(-1014, index, tags);

		// Tags
		MultiSelectListPreference tagsPreference = (MultiSelectListPreference) findPreference("offline_topics");
		// Both arrays are built from the same list, so position i pairs a tag name with that tag's
		// id.
		tagsPreference.setEntries(getTagEntries(tags));
		tagsPreference.setEntryValues(getTagEntryValues(tags));

		// Cache click
		Preference cachePreference = findPreference("offline_clear");
		// The summary shows the content cache and the image disk cache added together, converted
		// to megabytes by size.
		cachePreference.setSummary(size(Cache.getSize(this) + BitmapFactory.getDiskCacheSize()));
		cachePreference.setOnPreferenceClickListener(this);

		// Update all the summaries
		onSharedPreferenceChanged(preferences, null);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Stats.onOpenSettings("offline");
	}

	@Override
	protected void onDestroy()
	{
		// Get the shared preferences
		SharedPreferences preferences = getSharedPreferences();
		preferences.unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	/**
	 * Adds the tag with -1015 unconditionally and any other id only when Database.isFakeFavorite
	 * accepts it, then returns the index the next insertion should use.
	 */
	private int addTag(int id, int index, ArrayList<Tag> tags)
	{
		if (id == -1015 || Database.isFakeFavorite(this, id)) {
			tags.add(index++, Tag.makeTag(this, id, null, null));
		}
		return index;
	}

	private String[] getTagEntries(ArrayList<Tag> tags)
	{
		String[] entries = new String[tags.size()];
		for (int i = 0; i < entries.length; i++) {
			Tag tag = tags.get(i);
			entries[i] = tag.name;
		}
		return entries;
	}

	private String[] getTagEntryValues(ArrayList<Tag> tags)
	{
		String[] values = new String[tags.size()];
		for (int i = 0; i < values.length; i++) {
			Tag tag = tags.get(i);
			// Values are the ids in decimal text, and the selection stored by the list preference
			// holds these strings.
			values[i] = "" + tag.id;
		}
		return values;
	}

	/**
	 * Counts how many of the list's entry values are among the selected values and picks one of
	 * three consecutive string resources: id when none, id + 1 when one, and id + 2 for more, with
	 * the count as the format argument. With three topics selected the result is getString(id + 2,
	 * 3).
	 */
	private String getQuantityString(int id, CharSequence[] entries, String[] values)
	{
		int count = 0;

		if (entries != null && values != null) {
			for (CharSequence entry : entries) {
				for (String value : values) {
					if (entry.equals(value)) {
						count++;
						// Stopping at the first match counts each entry value at most once, even
						// if the selection holds duplicates.
						break;
					}
				}
			}
		}
		switch (count) {
			case 0:
				return getString(id);

			case 1:
				return getString(id + 1, count);

			default:
				return getString(id + 2, count);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
	{
		// Update the time summary
		TimePreference timePreference = (TimePreference) findPreference("offline_time");
		// The key is ignored, so any preference change refreshes both summaries.
		timePreference.setSummary(getString(R.string.offline_time_summary, timePreference.getValue()));

		// Update the tags summary
		MultiSelectListPreference tagsPreference = (MultiSelectListPreference) findPreference("offline_topics");
		tagsPreference.setSummary(getQuantityString(R.string.offline_topics_summary,
			tagsPreference.getEntryValues(), tagsPreference.getValues()));
	}

	/**
	 * The cache is cleared off the main thread, and only after that is the image disk cache
	 * switched off and on again.
	 */
	private void clear()
	{
		new SimpleAsyncTask()
		{
			@Override
			protected void doInBackground()
				throws Exception
			{
				// Clear the cache
				Cache.clear(OfflineActivity.this);

				// Disable/enable the disk cache
				BitmapFactory.setDiskCacheEnabled(OfflineActivity.this, false);
				BitmapFactory.setDiskCacheEnabled(OfflineActivity.this, true);
			}
		}.execute();
	}

	private String size(long size)
	{
		String format = getString(R.string.offline_cache_clear_summary);
		// Bytes are divided by 1024 × 1024 as a float, so 5,242,880 bytes passes 5.0 to the
		// format.
		return String.format(format, size / (1024 * 1024f));	// mega
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		String key = preference.getKey();
		switch (key) {
			case "offline_clear":	// Clear the cache
				clear();	// Clear cache
				// The summary is reset to zero at once, without waiting for the background clear
				// to finish.
				preference.setSummary(size(0));	// Update summary
				break;
		}
		// True is returned for every key, so every click counts as handled.
		return true;
	}

	@Override
	public void finish()
	{
		// Manually trigger the offline service
		MultiSelectListPreference tagsPreference = (MultiSelectListPreference) findPreference("offline_topics");
		CharSequence[] values = tagsPreference.getValues();

		CheckBoxPreference imagesPreference = (CheckBoxPreference) findPreference("offline_images");
		// Reports the number of selected topics, or 0 when nothing is selected, plus the images
		// flag.
		Stats.onStartOffline((values != null) ? values.length : 0, imagesPreference.isChecked(), false);
		// The service starts every time the screen closes through finish, whether or not any
		// setting changed.
		Offline.startService(this);

		super.finish();
	}
}
