/*
 * Serves as the base settings activity: it extends the platform PreferenceActivity, reports
 * lifecycle events to Stats, and puts the given layout inside a frame under a custom, partly
 * transparent action bar. onRestart sets a flag that onResume reads and clears, so a session-open
 * event is logged when the app comes back from the background with a single counted activity.
 * onStop calls the application termination hook once the count reaches zero. It also offers
 * helpers for looking up preferences and showing confirmation or information dialogs.
 */
package com.solvarex.sportsrep;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.ext.app.Activity;
import android.ext.content.res.ResourcesUtils;
import android.ext.support.LayoutInflaterCompat;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvarex.sportsrep.stats.Stats;

public class PreferenceActivity extends android.preference.PreferenceActivity
{
	/**
	 * Alpha applied to the action bar background, 229 of 255, or about 90% opaque.
	 */
	private static final int MAX_ALPHA = 229;	// 0==transparent & 255==opaque

	/**
	 * True only between onRestart and the next onResume, which separates a return from the stopped
	 * state from a first start.
	 */
	private boolean m_restart = false;

	@Override
	protected void onStart()
	{
		super.onStart();

		Stats.onStartActivity(this);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		m_restart = true;
	}

	@Override
	protected void onPause()
	{
		Stats.onPauseActivity(this);

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Stats.onResumeActivity(this);

		// Check for re-open
		if (Stats.getActivityCount() == 1 && m_restart) {
			Stats.onOpenSession(this, System.currentTimeMillis(), "background");
		}
		m_restart = false;
	}

	@Override
	protected void onStop()
	{
		Stats.onStopActivity(this);

		// A count of zero after onStopActivity means no counted activity is left started.
		if (Stats.getActivityCount() == 0) {
			BaseActivity.onApplicationTerminate(this);
		}
		super.onStop();
	}

	@Override
	public void setContentView(int layoutResID)
	{
		initActionBar(layoutResID);
		// The list's top padding equals the action bar height and clipping to padding is turned
		// off, so rows begin below the bar but can scroll under its translucent background.
		fitsActionBarOverlay(getListView());

		ListView listView = getListView();
		if (listView != null) {
			// Selector and divider come from theme attributes so the list follows the current
			// theme.
			listView.setSelector(ResourcesUtils.getDrawable(this, android.R.attr.listSelector));
			listView.setDivider(ResourcesUtils.getDrawable(this, android.R.attr.listDivider));
		}
	}

	private void fitsActionBarOverlay(ListView listView)
	{
		if (listView != null) {
			listView.setPadding(0, getActionBarHeight(), 0, 0);
			listView.setClipToPadding(false);
		}
	}

	private void initActionBar(int layoutResID)
	{
		FrameLayout container = new FrameLayout(this);

		LayoutInflater inflater = LayoutInflaterCompat.from(this);
		// The content is inflated before the bar, so the bar is drawn on top;
		// container.getChildAt(1) finds the bar only when the content layout adds exactly one
		// view.
		inflater.inflate(layoutResID, container, true);	// Add the custom content
		inflater.inflate(R.layout.action_bar, container, true);	// Add the custom action bar

		// Setup the action bar
		View actionBar = container.getChildAt(1);
		Drawable d = actionBar.getBackground();
		// mutate keeps the alpha change off other drawables that share the same constant state.
		d.mutate().setAlpha(MAX_ALPHA);

		// Install the up button
		View home = actionBar.findViewById(R.id.home_as_up);
		home.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onNavigateUp();
			}
		});

		// Set the title as always visible
		TextView title = (TextView) actionBar.findViewById(R.id.title);
		title.setText(getTitle());

		// Calling the super version with a View skips this override and its layout-id path.
		super.setContentView(container);
	}

	private int getActionBarHeight()
	{
		return ResourcesUtils.getDimensionPixelSize(this, R.attr.actionBarSize);
	}

	@Override
	public boolean onNavigateUp()
	{
		finish();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		if (item.getItemId() == android.R.id.home) {
			onNavigateUp();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Returning true with no items shows an empty menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Empty menu, so we don't get the old "Preference" menu button
		return true;
	}

	public SharedPreferences getSharedPreferences()
	{
		return getPreferenceManager().getSharedPreferences();
	}

	public Preference findPreference(String key)
	{
		return super.findPreference(key);
	}

	public boolean hasPreference(String key)
	{
		return (findPreference(key) != null);
	}

	public void removePreference(String key)
	{
		getPreferenceScreen().removePreference(findPreference(key));
	}

	public String getAppName()
	{
		return getString(R.string.app_name);
	}

	public String getAppVersion()
	{
		PackageInfo pInfo = Activity.getPackageInfo(this);
		return pInfo.versionName;
	}

	/**
	 * OK runs next when it is non-null, and Cancel only closes the dialog.
	 */
	public static void showConfirmationMessage(Context context, CharSequence title, CharSequence message,
		final Runnable next)
	{
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (next != null) {
						next.run();
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Do nothing
				}
			})
			.create().show();
	}

	public static void showInformationMessage(Context context, CharSequence title, CharSequence message)
	{
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Do nothing
				}
			})
			.create().show();
	}
}
