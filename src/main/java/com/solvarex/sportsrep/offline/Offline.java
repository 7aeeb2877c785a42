/*
 * Downloads news flows for chosen topics, and optionally each item's first image, so they can be
 * read without a network, either on demand from an activity or from the scheduled service. The
 * receiver asks the service to set up its alarm again after boot or a package update. The static
 * helpers read the offline preferences that the service also uses: topic ids, time, flow length,
 * and the image and notification switches. saveFlows shows a multi-choice dialog whose OK button
 * starts an OfflineTask. That task fetches and caches each flow in the background and posts two
 * progress bars to the UI thread through a Handler, while a volatile flag set by the dialog lets
 * its loops stop between items.
 */
package com.solvarex.sportsrep.offline;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.os.AsyncTask;
import android.ext.preference.Preferences;
import android.ext.support.ConfigurationCompat;
import android.ext.util.Log;
import android.ext.widget.DialogAdapter;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvarex.sportsrep.BaseActivity;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Cache;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.db.Database;
import com.solvarex.sportsrep.stats.Stats;

import java.util.ArrayList;

public class Offline extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Boot completion and package replacement lead to the same setup request, so the daily
		// alarm is armed again after either event.
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BOOT_COMPLETED))
		{
			onStartService(context);
		}
		else if (action.equals(Intent.ACTION_PACKAGE_REPLACED))
		{
			onStartService(context);
		}
	}

	/**
	 * Any failure to start the service is logged and swallowed, so the broadcast itself does not
	 * throw.
	 */
	private static void onStartService(Context context)
	{
		try
		{
			Intent intent = new Intent(context, OfflineService.class);
			intent.setAction(OfflineService.ACTION_SETUP);
			context.startService(intent);
		}
		catch (Exception e)
		{
			Log.e(e);
		}
	}

	public static void startService(Context context)
	{
		onStartService(context);
	}

	public static boolean shouldSaveFlow(Context context)
	{
		SharedPreferences preferences = Preferences.getSharedPreferences(context);
		return preferences.getBoolean("offline", false);
	}

	public static boolean shouldSaveImages(Context context)
	{
		SharedPreferences preferences = Preferences.getSharedPreferences(context);
		return preferences.getBoolean("cache", false);
	}

	/**
	 * The chooser removes unchecked tags from the list it receives, so it works on a shallow copy
	 * and the caller's list keeps all its entries.
	 */
	public static void saveFlows(final Context context, ArrayList<Tag> tags)
	{
		final ArrayList<Tag> clone = (ArrayList<Tag>) tags.clone();
		showTagsChooser(context, clone, getTags(context));
	}

	/**
	 * Saves one topic at once without the chooser, using the stored flow length and image
	 * preference.
	 */
	public static void saveFlow(Context context, Tag tag)
	{
		ArrayList<Tag> tags = new ArrayList<Tag>();
		tags.add(tag);
		new OfflineTask(context, tags, getSize(context), getImages(context)).execute();
	}

	public static void saveFlow(Context context, Tag tag, ArrayList<News> flow)
	{
		Cache.saveFlow(context, tag, flow);
	}

	/**
	 * Fetches the first media image of each news item as a square of the preferred size. Items
	 * that are null or have no media are skipped but still counted in the progress. The service
	 * passes a null task, which gets neither progress nor cancellation.
	 */
	static void saveImages(Context context, ArrayList<News> newsitems, OfflineTask task)
	{
		int size = getPreferredImageSize(context);
		if (task != null)
			task.publishIntermediateSecondaryProgress(0, newsitems.size());

		int count = 0;
		for (News newsitem : newsitems)
		{
			if (task != null && task.isCanceled())
				break;
			if (newsitem != null && newsitem.medias.size() > 0)
				API.getImage(context, newsitem.medias.get(0).url, size, size, 8);
			if (task != null)
				task.publishIntermediateSecondaryProgress(++count, newsitems.size());
		}
	}

	/**
	 * Takes a third of the smallest screen width in pixels: 360dp at density 2.0 gives 720 pixels,
	 * so images are requested at 240 by 240.
	 */
	public static int getPreferredImageSize(Context context)
	{
		int smallestWidth = ConfigurationCompat.smallestScreenWidthDp(context);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int maxWidth = (int) (smallestWidth * metrics.density);
		return maxWidth / 3;
	}

	/**
	 * Row 0 of the list is a select-all entry and rows 1..n are the topics, so indexes[i] mirrors
	 * tags.get(i - 1). Topics already in the saved offline set start checked.
	 */
	private static void showTagsChooser(final Context context, final ArrayList<Tag> tags, ArrayList<Tag> defTags)
	{
		final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		items.add(context.getString(R.string.offline_select));
		for (Tag tag : tags)
			items.add(tag.name);

		final boolean[] indexes = new boolean[items.size()];
		for (int i = 1; i < indexes.length; i++)
			indexes[i] = defTags.contains(tags.get(i - 1));

		// A one-element array lets the checkbox listener in getView and the OK handler share one
		// mutable flag from inside anonymous classes.
		final boolean[] saveImages = new boolean[] { getImages(context) };

		final MultiChoiceAdapter adapter = new MultiChoiceAdapter(context, items, indexes);
		AlertDialog dlg = new AlertDialog.Builder(context).setTitle(context.getString(R.string.dialog_offline_chooser_title)) //
				.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Rows toggle this array themselves because the list's own choice mode is
						// switched off below. Tapping a clear row 0, for example, sets it and then
						// every topic.
						indexes[which] = !indexes[which];

						// the first item selects or clears all topics
						if (which == 0)
						{
							for (int i = 1; i < indexes.length; i++)
								indexes[i] = indexes[0];
						}

						adapter.notifyDataSetChanged();
					}
				}) //
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Walking backwards means a removal never shifts entries that are still to
						// be checked. With rows [all, A, B, C] and B unchecked, i = 2 removes
						// tags[1].
						for (int i = indexes.length - 1; i >= 1; i--)
						{
							if (indexes[i] == false)
								tags.remove(i - 1);
						}
						// Only the topics left checked are downloaded, and the stats call records
						// their count and the image choice.
						new OfflineTask(context, tags, getSize(context), saveImages[0]).execute();
						Stats.onStartOffline(tags.size(), saveImages[0], true);
					}
				}) //
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				}) //
				.create();

		// With choice mode off, the ListView keeps no checked state of its own, and the adapter
		// draws each row only from indexes.
		dlg.getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		View view = getView(context, saveImages);
		dlg.setView(view, 0, 0, 0, 0);

		// The context must be a BaseActivity here, otherwise this cast throws.
		BaseActivity activity = (BaseActivity) context;
		activity.showDialog(dlg, "offline");
	}

	private static View getView(final Context context, final boolean[] saveImages)
	{
		View view = inflate(context, R.layout.offline_check);
		final CheckedTextView check = (CheckedTextView) view.findViewById(R.id.check);
		check.setChecked(saveImages[0]);
		// A click anywhere on the row flips both the visible check and the shared flag, so the OK
		// handler reads the last state.
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean checked = check.isChecked();
				saveImages[0] = !checked;
				check.setChecked(!checked);
			}
		});

		return view;
	}

	/**
	 * Draws each dialog row checked or not from the indexes array it shares with the dialog's
	 * click handler, which changes that array and calls notifyDataSetChanged to redraw.
	 */
	private static class MultiChoiceAdapter extends DialogAdapter<CharSequence>
	{
		private boolean[] m_indexes;

		public MultiChoiceAdapter(Context context, ArrayList<CharSequence> items, boolean[] indexes)
		{
			super(context, android.R.layout.select_dialog_multichoice, items);
			m_indexes = indexes;
		}

		@Override
		protected void populateView(int type, View view, int index, CharSequence item)
		{
			CheckedTextView check = (CheckedTextView) view;
			// The 48dp minimum row height is converted to pixels with the screen density.
			int minHeight = (int) (48 * getContext().getResources().getDisplayMetrics().density);
			check.setMinimumHeight(minHeight);
			check.setTextSize(18);
			check.setText(item);
			check.setChecked(m_indexes[index]);
		}
	}

	/**
	 * Inflates with the app theme, whatever theme the caller's context has, and with no parent
	 * view.
	 */
	private static View inflate(Context context, int resource)
	{
		Context themedcontext = new ContextThemeWrapper(context, R.style.Theme);
		LayoutInflater inflater = LayoutInflater.from(themedcontext);
		View view = inflater.inflate(resource, null, false);
		return view;
	}

	/**
	 * Uses the activity's favorites when one is available, and otherwise loads them from the
	 * database, as for the service context.
	 */
	private static ArrayList<Tag> getFavorites(Context context)
	{
		if (context instanceof BaseActivity)
			return ((BaseActivity) context).getFavorites();
		else
			return Database.loadFavorites(context);
	}

	/**
	 * Without an activity, fake tags count as favorites and any other tag is looked up in the
	 * stored favorites.
	 */
	private static boolean isFavorite(Context context, Tag tag)
	{
		if (context instanceof BaseActivity)
			return ((BaseActivity) context).isFavorite(tag);
		else if (tag.isFake())
			return true;
		else
			return getFavorites(context).contains(tag);
	}

	/**
	 * One specific tag id switches the mode argument to 2, and every other tag uses 1. len is
	 * passed through as the flow length.
	 */
	static ArrayList<News> getFlow(Context context, Tag tag, int len) throws Exception
	{
		int mode = ((tag.id == -1006) ? 2 : 1);
		return API.getFlow(context, tag, mode, 0, len, false, "offline");
	}

	private static void setKeepScreenOn(Context context, boolean on)
	{
		((BaseActivity) context).setKeepScreenOn(on);
	}

	/**
	 * Converts "H:MM" to milliseconds after midnight: "8:00" gives (8 * 60 + 0) * 60 * 1000 =
	 * 28800000. Text without a colon or with non-numeric parts throws.
	 */
	private static int parseTime(String hhmm)
	{
		int msec;

		String[] parts = hhmm.split(":");
		int hours = Integer.parseInt(parts[0]);
		int mins = Integer.parseInt(parts[1]);
		msec = (hours * 60 + mins) * 60 * 1000;

		return msec;
	}

	private static ArrayList<Tag> parseTags(Context context, String csv)
	{
		String[] parts;
		// An empty string gives no tags, because splitting it would yield one empty part that
		// parseInt rejects.
		if (csv.length() > 0)
			parts = csv.split(",");
		else
			parts = new String[0];
		ArrayList<Tag> tags = new ArrayList<Tag>();
		for (int i = 0; i < parts.length; i++)
		{
			int id = Integer.parseInt(parts[i]);
			Tag tag = Tag.makeTag(context, id, null, null);
			// A stored id is kept only if it is -1015 or still a favorite, so topics that are no
			// longer favorites drop out of the offline set.
			if (tag.id == -1015 || isFavorite(context, tag))
				tags.add(tag);
		}
		return tags;
	}

	static ArrayList<Tag> getTags(Context context)
	{
		SharedPreferences preferences = Preferences.getSharedPreferences(context);
		// Topics are stored as comma-separated numeric ids, and an unset preference gives an empty
		// list.
		String csv = preferences.getString("offline_topics", "");

		return parseTags(context, csv);
	}

	static int getTime(Context context)
	{
		SharedPreferences preferences = Preferences.getSharedPreferences(context);
		String hhmm = preferences.getString("offline_time", "8:00");

		return parseTime(hhmm);
	}

	static int getSize(Context context)
	{
		SharedPreferences preferences = Preferences.getSharedPreferences(context);
		// The flow length is stored as text with a default of "30", and a non-numeric value makes
		// parseInt throw.
		String csv = preferences.getString("offline_size", "30");
		int size = Integer.parseInt(csv);

		return size;
	}

	static boolean getImages(Context context)
	{
		SharedPreferences preferences = Preferences.getSharedPreferences(context);
		return preferences.getBoolean("offline_images", true);
	}

	static boolean getNotification(Context context)
	{
		SharedPreferences preferences = Preferences.getSharedPreferences(context);
		return preferences.getBoolean("offline_notif", true);
	}

	/**
	 * Runs the download loop off the UI thread while a progress dialog shows one bar for topics
	 * done and one for the images of the current topic. The Handler is created in the constructor
	 * and binds to that thread's looper, so the task must be built on the UI thread for its view
	 * updates to land there.
	 */
	static class OfflineTask extends AsyncTask<Void>
	{
		private final Handler m_handler;

		private ArrayList<Tag> m_tags;
		private int m_size;
		private boolean m_saveImages;

		private AlertDialog m_progress;
		private TextView m_topics;
		private TextView m_images;
		private ProgressBar m_primary;
		private ProgressBar m_secondary;
		private TextView m_status;

		private boolean m_connected;
		/**
		 * Volatile because the dialog sets it on the UI thread while the background loops read it.
		 */
		private volatile boolean m_cancel;

		public OfflineTask(Context context, ArrayList<Tag> tags, int size, boolean images)
		{
			super(context);

			m_handler = new Handler();
			m_connected = false;

			m_cancel = false;

			m_tags = tags;
			m_size = size;
			m_saveImages = images;

			View view = Offline.inflate(context, R.layout.offline);
			m_progress = new AlertDialog.Builder(context).setView(view) //
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both the cancel button and dismissing the dialog only raise the
							// flag. The loops stop at their next check, and a request that is
							// already running finishes first.
							m_cancel = true;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							m_cancel = true;
						}
					}).create();
			m_topics = (TextView) view.findViewById(R.id.topics);
			m_images = (TextView) view.findViewById(R.id.images);
			m_primary = (ProgressBar) view.findViewById(R.id.primary);
			m_secondary = (ProgressBar) view.findViewById(R.id.secondary);
			// Without image saving, the image label and bar stay hidden for the whole run.
			if (!m_saveImages)
			{
				m_images.setVisibility(View.GONE);
				m_secondary.setVisibility(View.GONE);
			}
			m_status = (TextView) view.findViewById(R.id.status);
		}

		public boolean isCanceled()
		{
			return m_cancel;
		}

		@Override
		protected void onPreExecute()
		{
			// The screen stays on during the download until onPostExecute turns this off.
			Offline.setKeepScreenOn(getContext(), true);
			m_progress.show();
		}

		@Override
		protected void doInBackground() throws Exception
		{
			publishIntermediateProgress(0, m_tags.size());

			int count = 0;
			for (Tag tag : m_tags)
			{
				if (isCanceled())
					break;

				// A total of -1 resets the image bar to "unknown" until saveImages posts the real
				// count for this flow.
				publishIntermediateSecondaryProgress(0, -1);

				ArrayList<News> flow = getFlow(getContext(), tag, m_size);
				// Set after the first flow arrives, which switches the status text from connecting
				// to downloading.
				m_connected = true;

				saveFlow(getContext(), tag, flow);
				if (m_saveImages)
					saveImages(getContext(), flow, this);

				publishIntermediateProgress(++count, m_tags.size());
			}
		}

		/**
		 * Left empty because progress goes through the Handler and not through the base task's
		 * publishing.
		 */
		@Override
		protected void onProgressUpdate(Void result)
		{
		}

		/**
		 * Posts to the Handler so the views are changed on the UI thread, and index and total are
		 * captured when the call is made.
		 */
		public void publishIntermediateProgress(final int index, final int total)
		{
			m_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					onIntermediateProgressUpdate(index, total);
				}
			});
		}

		protected void onIntermediateProgressUpdate(int index, int total)
		{
			String topics = getContext().getString(R.string.offline_topics);
			m_topics.setText(topics + " " + index + "/" + total);
			m_primary.setProgress(index);
			m_primary.setMax(total);
			updateStatus();
		}

		public void publishIntermediateSecondaryProgress(final int index, final int total)
		{
			m_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					onIntermediateSecondaryProgressUpdate(index, total);
				}
			});
		}

		protected void onIntermediateSecondaryProgressUpdate(int index, int total)
		{
			String images = getContext().getString(R.string.offline_images);
			// a total of -1 means the image count is not known yet
			m_images.setText(images + " " + index + "/" + (total != -1 ? total : m_size));
			m_secondary.setProgress(index);
			// While the total is unknown the bar's maximum is 0, and the text shows the flow
			// length as its total, such as "0/30".
			m_secondary.setMax(total != -1 ? total : 0);
			updateStatus();
		}

		private void updateStatus()
		{
			String status = getContext().getString(!m_connected ? R.string.offline_connecting : R.string.offline_downloading);
			m_status.setText(status);
		}

		@Override
		protected void onPostExecute()
		{
			m_progress.dismiss();
			Offline.setKeepScreenOn(getContext(), false);
		}
	}
}
