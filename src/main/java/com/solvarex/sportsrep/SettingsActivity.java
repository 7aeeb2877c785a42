/*
 * Shows the settings screen from an XML resource and refreshes its dynamic summaries and checkbox
 * states each time the screen is resumed. onCreate removes the subscription entry when billing is
 * unsupported, and removes the debug entry unless the "debug" shared preference is true. The
 * account and subscription checkboxes mirror their real state, and onPreferenceChange rejects
 * every toggle, so the stored values come only from onResume.
 */
package com.solvarex.sportsrep;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.solvarex.sportsrep.accounts.Account;
import com.solvarex.sportsrep.accounts.AccountManager;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Region;
import com.solvarex.sportsrep.stats.Stats;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);

		if (!BaseActivity.isBillingSupported(this))
		{
			removePreference("subscription");
		}

		boolean DEBUG = getSharedPreferences().getBoolean("debug", false);
		if (!DEBUG)
		{
			removePreference("debug");
		}
	}

	@Override
	protected void onResume()
	{
		Preference regions = findPreference("regions");
		regions.setSummary(getString(R.string.settings_regions_summary, getRegionName()));

		Preference providers = findPreference("providers");
		providers.setSummary(getString(R.string.settings_providers_summary));

		CheckBoxPreference account = (CheckBoxPreference) findPreference("account");
		account.setTitle(getString(R.string.settings_account_title, getAppName()));
		account.setSummary(getString(R.string.settings_account_summary));
		// Defaults to unchecked and is switched on below only when an account is connected, whose
		// email then becomes the summary.
		account.setChecked(false);
		account.setOnPreferenceChangeListener(this);

		if (AccountManager.isConnected(this))
		{
			Account ac = AccountManager.getAccount(this);
			account.setSummary(ac.email);
			account.setChecked(true);
		}

		// Present only if onCreate did not remove it for lack of billing support.
		if (hasPreference("subscription"))
		{
			CheckBoxPreference subscription = (CheckBoxPreference) findPreference("subscription");

			String s = BaseActivity.isSubscribed(this) ? BaseActivity.getSubscriptionStatus(this) : getString(R.string.settings_subscription_summary);
			subscription.setTitle(getString(R.string.settings_subscription_title, getAppName()));
			subscription.setSummary(s);
			subscription.setChecked(BaseActivity.isSubscribed(this));
			subscription.setOnPreferenceChangeListener(this);
		}

		super.onResume();

		Stats.onOpenSettings("general");
	}

	private String getRegionName()
	{
		Region region = API.getRegion(API.getRegionId());
		// An unknown region id yields an empty name in the summary.
		return region != null ? region.name : "";
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// Returning false rejects the change, so each checkbox keeps the state that onResume set.
		return false;
	}
}
