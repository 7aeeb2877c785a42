package com.solvarex.sportsrep.smartextension;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import com.solvarex.sportsrep.PreferenceActivity;

/**
 * Settings of the watch extension, opened from the watch host app. Both switches are on by
 * default and kept in the default preferences, where NotificationUtil2 reads them.
 */
public class SmartExtensionPreferenceActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		screen.addPreference(createCheckBox("smartextension_enable", "Send news to the watch"));
		screen.addPreference(createCheckBox("smartextension_images", "Show pictures"));
		setPreferenceScreen(screen);

		findPreference("smartextension_images").setDependency("smartextension_enable");
	}

	private CheckBoxPreference createCheckBox(String key, CharSequence title)
	{
		CheckBoxPreference preference = new CheckBoxPreference(this);
		preference.setKey(key);
		preference.setTitle(title);
		preference.setDefaultValue(true);
		return preference;
	}
}
