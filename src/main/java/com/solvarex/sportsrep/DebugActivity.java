/*
 * Builds a debug preference screen whose clicks and toggles run maintenance actions: sending a
 * crash report, dumping, training and clearing the TagNav reading profile, replaying or resetting
 * tutorials, and restarting the app. The slow actions run in AsyncTask subclasses that show a
 * non-cancelable progress dialog in onPreExecute and dismiss it in onPostExecute. Work done in
 * doInBackground reaches the UI only through publishProgress and onProgressUpdate. Resetting
 * tutorials and the social and preprod toggles all end in restartApp, which reloads config and
 * session before reopening HomeActivity.
 */
package com.solvarex.sportsrep;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.os.AsyncTask;
import android.ext.os.StrictMode;
import android.ext.preference.Preferences;
import android.ext.util.Log;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.Window;

import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.stats.Stats;
import com.solvarex.sportsrep.tagnav.TagNav;

import java.util.ArrayList;

/**
 * One listener object serves every preference, so each callback dispatches on the preference key.
 */
public class DebugActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		// The XML must be inflated first, since each findPreference below expects its key to exist
		// and calls a setter on the result.
		addPreferencesFromResource(R.xml.debug);

		Preference pref;
		CheckBoxPreference box;

		pref = findPreference("crash_report");
		pref.setOnPreferenceClickListener(this);

		box = (CheckBoxPreference) findPreference("social");
		box.setOnPreferenceChangeListener(this);

		pref = findPreference("tagnav_dump");
		pref.setOnPreferenceClickListener(this);

		pref = findPreference("tagnav_train");
		pref.setOnPreferenceClickListener(this);

		pref = findPreference("tagnav_clear");
		// The summary shows how many articles TagNav has recorded as read; train() and the clear
		// action keep it up to date.
		pref.setSummary(getString(R.string.settings_tagnav_clear_summary, TagNav.getNbRead(this)));
		pref.setOnPreferenceClickListener(this);

		pref = findPreference("tutorial");
		pref.setOnPreferenceClickListener(this);

		pref = findPreference("tutorials");
		pref.setOnPreferenceClickListener(this);

		removePreference("strict_mode");

		box = (CheckBoxPreference) findPreference("preprod");
		box.setOnPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Stats.onOpenSettings("debug");
	}

	private void dump() {
		final ProgressDialog m_progress = new ProgressDialog(this);
		m_progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_progress.setCancelable(false);

		// The dump text is built in doInBackground but shown from onProgressUpdate, so the dialog
		// is created in the UI callback rather than in the background step.
		new AsyncTask<String>(this) {

			@Override
			protected void onPreExecute() {
				m_progress.setMessage("Dumping...");
				m_progress.show();
			}

			@Override
			protected void doInBackground() throws Exception {
				String dump = TagNav.dump(DebugActivity.this);

				publishProgress(dump);
			}

			@Override
			protected void onProgressUpdate(String dump) {
				showInformationMessage(DebugActivity.this, DebugActivity.this.getString(R.string.settings_tagnav_dump_title), dump);
			}

			@Override
			protected void onPostExecute() {
				m_progress.dismiss();
			}

		}.execute();
	}

	private void train() {
		final ProgressDialog m_progress = new ProgressDialog(this);
		m_progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_progress.setCancelable(false);

		new AsyncTask<Long>(this) {

			@Override
			protected void onPreExecute() {
				m_progress.setMessage("Training...");
				m_progress.show();
			}

			@Override
			protected void doInBackground() throws Exception {
				// Uses the same tag id that DeepLinkActivity falls back to when a link has no
				// tagid.
				Tag tag = Tag.makeTag(DebugActivity.this, -1000, null, null);

				ArrayList<News> flow = API.getFlow(DebugActivity.this, tag, 1, 0, 500, false, "test");

				// train returns a duration that onProgressUpdate divides by 1000 and prints as
				// seconds.
				long time = TagNav.train(DebugActivity.this, flow);

				publishProgress(time);
			}

			@Override
			protected void onProgressUpdate(Long time) {
				// For example, time 1500 becomes 1.5f and prints as "1.50s"; String.format uses
				// the default locale, so the decimal separator can be a comma.
				String msg = TagNav.getNbRead(DebugActivity.this) + " articles read in " + String.format("%.02f", (float) time / 1000) + "s";

				showInformationMessage(DebugActivity.this, DebugActivity.this.getString(R.string.settings_tagnav_train_title), msg);

				// Training changes the read count, so the clear entry's summary is refreshed here
				// as well.
				Preference pref = DebugActivity.this.findPreference("tagnav_clear");
				pref.setSummary(DebugActivity.this.getString(R.string.settings_tagnav_clear_summary, TagNav.getNbRead(DebugActivity.this)));
			}

			@Override
			protected void onPostExecute() {
				m_progress.dismiss();
			}

		}.execute();
	}

	/**
	 * Writes one key into the SharedPreferences that Preferences.getSharedPreferences returns for
	 * the given activity class; apply() updates the in-memory values at once and saves to disk
	 * asynchronously.
	 */
	private void setPreference(Class<?> activity, String key, int value) {
		SharedPreferences prefs = Preferences.getSharedPreferences(this, activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	private void setPreference(Class<?> activity, String key, boolean value) {
		SharedPreferences prefs = Preferences.getSharedPreferences(this, activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	/**
	 * The order matters: the chosen index is passed unchanged to TutorialActivity as "arg0".
	 */
	private static final String[] ENTRIES = {
		"Home edit",
		"Home trained",
		"List cloud",
		"List trained",
		"News swipe"
	};

	private void showTutorialsChooser() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.settings_tutorial_title))
				.setItems(ENTRIES, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(DebugActivity.this, TutorialActivity.class);

						// "which" is the position in ENTRIES, from 0 to 4.
						intent.putExtra("arg0", which);
						DebugActivity.this.startActivity(intent);
					}

				})
				.create()
				.show();
	}

	/**
	 * Returns the stored flags of HomeActivity, FlowActivity and NewsActivity to their starting
	 * values; note that "sessions" is set to 1, not 0.
	 */
	private void resetTutorials() {
		setPreference(HomeActivity.class, "sessions", 1);
		setPreference(HomeActivity.class, "rate", false);
		setPreference(HomeActivity.class, "tutorial", false);
		setPreference(HomeActivity.class, "trained", false);
		setPreference(HomeActivity.class, "bounce", 0);

		setPreference(FlowActivity.class, "tutorial", false);
		setPreference(FlowActivity.class, "tutorial2", false);
		setPreference(FlowActivity.class, "trained", false);
		setPreference(FlowActivity.class, "crouton", false);
		setPreference(FlowActivity.class, "rss", false);

		setPreference(NewsActivity.class, "tutorial", false);
	}

	/**
	 * Reloads config and session in the background, then starts services and opens HomeActivity
	 * with the "reset" marker in "arg0".
	 */
	private void restartApp() {
		final ProgressDialog m_progress = new ProgressDialog(this);
		m_progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_progress.setCancelable(false);

		new AsyncTask<Void>(this) {

			@Override
			protected void onPreExecute() {
				m_progress.setMessage(DebugActivity.this.getString(R.string.restart_app));
				m_progress.show();
			}

			@Override
			protected void doInBackground() throws Exception {
				API.getConfig(DebugActivity.this, -1);
				API.getSession(DebugActivity.this, "settings");

				// The null Void value only triggers onProgressUpdate, where the services and
				// HomeActivity are started.
				publishProgress((Void) null);
			}

			@Override
			protected void onProgressUpdate(Void values) {
				SplashActivity.startServices(DebugActivity.this);

				Intent intent = new Intent(DebugActivity.this, HomeActivity.class);
				intent.putExtra("arg0", "reset");
				DebugActivity.this.startActivity(intent);
			}

			@Override
			protected void onPostExecute() {
				m_progress.dismiss();
			}
		}.execute();
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		// Keys not listed here fall through to return true without doing anything.
		switch (pref.getKey()) {
			case "crash_report": {
				Log.sendCrashReport(this, "crash.reports@mail.example", getAppName() + " " + getAppVersion() + " crash report", null);
				break;
			}
			case "tagnav_dump": {
				dump();
				break;
			}
			case "tagnav_train": {
				train();
				break;
			}
			case "tagnav_clear": {
				TagNav.clearProfile(this);
				// The profile has just been cleared, so the summary is set to 0 directly instead
				// of asking TagNav for the count.
				pref.setSummary(getString(R.string.settings_tagnav_clear_summary, 0));
				break;
			}
			case "tutorial": {
				showTutorialsChooser();
				break;
			}
			case "tutorials": {
				// The reset runs first so that, thanks to apply(), the restarted HomeActivity
				// reads the new values from memory.
				resetTutorials();
				restartApp();
				break;
			}
		}

		// Returning true reports the click as handled.
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		switch (pref.getKey()) {
			case "social": {
				restartApp();
				break;
			}
			case "strict_mode": {
				StrictMode.setPolicy((boolean) newValue == false ? 1 : 0);
				break;
			}
			case "preprod": {
				restartApp();
				break;
			}
		}

		// Returning true lets the preference store the new value.
		return true;
	}

}
