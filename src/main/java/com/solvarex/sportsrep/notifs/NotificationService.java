/*
 * A started service driven by intent actions. SETUP schedules, or cancels, a repeating exact
 * wake-up alarm that sends POLL back to this service. POLL and PUSH fetch articles on a background
 * task and post alerts to the phone and, when enabled, to Samsung Gear and Sony Smart Extension
 * devices. CLICK unwraps a deep-link intent and opens it. Every branch ends with
 * stopSelf(startId). Per-tag ids are stored in the "notifs" preferences, and the user's settings
 * are read from the default preferences.
 */
package com.solvarex.sportsrep.notifs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.content.IntentUtils;
import android.ext.os.AsyncTask;
import android.ext.preference.Preferences;
import android.ext.support.AlarmManagerCompat;
import android.ext.text.Html;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.solvarex.sportsrep.Config;
import com.solvarex.sportsrep.DeepLinkActivity;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.SaveActivity;
import com.solvarex.sportsrep.ShareActivity;
import com.solvarex.sportsrep.SplashActivity;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.db.Database;
import com.samsung.accessory.SANotification;
import com.sonyericsson.smartextension.NotificationUtil2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class NotificationService extends Service
{
	/**
	 * 90 days in milliseconds: 90 × 86,400 × 1,000 = 7,776,000,000. This exceeds the int range,
	 * which is why the long suffixes are needed.
	 */
	private static final long ACTIVITY_TIMEOUT = 90L * 86400L * 1000L;
	/**
	 * Night runs from hour 22 up to, but not including, hour 8, in local time.
	 */
	private static final int SUNRISE_HOUR = 8;
	private static final int SUNSET_HOUR = 22;

	public static final String ACTION_SETUP = "notifs.intent.action.SETUP";
	public static final String ACTION_POLL = "notifs.intent.action.POLL";
	public static final String ACTION_PUSH = "notifs.intent.action.PUSH";
	public static final String ACTION_CLICK = "notifs.intent.action.CLICK";
	public static final String ACTION_DELETE = "notifs.intent.action.DELETE";

	public static final String EXTRA_INTENT = "notif.intent.extra.INTENT";
	public static final String EXTRA_SOURCE = "notif.intent.extra.SOURCE";

	/**
	 * This is Integer.MIN_VALUE. OR-ing a tag id into it sets the sign bit, so tag 5 gives
	 * 0x80000005, while a negative id such as -1003 already has the sign bit set and stays -1003.
	 */
	private static final int NOTIFICATION_ID = 0x80000000;

	@Override
	public void onCreate()
	{
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public void onStart(Intent intent, final int startId)
	{
		// A null intent maps to "", which matches no action and just stops the service; a non-null
		// intent with no action is treated as SETUP.
		String action = (intent != null) ? intent.getAction() : "";

		if (action == null)
			action = ACTION_SETUP;

		if (action.equals(ACTION_SETUP))
			onSetup(startId);
		else if (action.equals(ACTION_POLL))
			onPoll(startId);
		else if (action.equals(ACTION_PUSH))
			onPush(intent.getExtras(), startId);
		else if (action.equals(ACTION_CLICK))
		{
			// The class loader is set so that extras holding the app's own parcelable types can be
			// read from the wrapped intent.
			Intent _intent = intent.getParcelableExtra(EXTRA_INTENT);
			_intent.setExtrasClassLoader(getClassLoader());
			onClick(_intent, intent.getStringExtra(EXTRA_SOURCE), startId);
		}
		else if (action.equals(ACTION_DELETE))
			onDelete(startId);
		else
			stopSelf(startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		onStart(intent, startId);
		// START_NOT_STICKY means the system does not restart the service after killing it unless
		// new start requests are pending.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private String format(long time)
	{
		// Numeric date plus time; used only in the setup log line.
		int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME;

		return DateUtils.formatDateTime(NotificationService.this, time, flags);
	}

	private void onSetup(final int startId)
	{
		new AsyncTask<Void>(this)
		{
			@Override
			protected void doInBackground()
			throws Exception
			{
				doSetup();
			}

			@Override
			protected void onProgressUpdate(Void unused)
			{
			}

			@Override
			protected void onPostExecute()
			{
				stopSelf(startId);
			}
		}.execute();
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT matches the same POLL intent on every call, so
	 * rescheduling replaces the earlier alarm and cancel finds it.
	 */
	private void doSetup()
	{
		Intent alarm = new Intent(this, NotificationService.class);
		alarm.setAction(ACTION_POLL);

		AlarmManagerCompat manager = AlarmManagerCompat.from(this);
		PendingIntent _alarm = PendingIntent.getService(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);

		ArrayList<Tag> tags = getTags();

		if (tags.size() > 0)
		{
			long window = getWindowDelay();
			long delay = getPollingDelay();
			// Passes 28,800,000 ms (8 hours), the 30-minute window and the polling period to
			// compute the first trigger time.
			long time = Notifications.computeTriggerAtTime(28800000L, window, delay);

			Log.d("Starting notifications polling (" +
				"tags=" + concat(tags) +
				" time=" + format(time) +
				" delay=" + delay + ")");

			manager.setExactRepeating(AlarmManager.RTC_WAKEUP, time, delay, _alarm);
		}
		else
		{
			Log.d("Stopping notifications polling");

			manager.cancel(_alarm);
		}
	}

	/**
	 * Reads "time" from SplashActivity's preferences. A missing value (0) counts as inactive;
	 * otherwise the user becomes inactive once 90 days have passed. For example, a time saved 100
	 * days ago makes polls skip their work.
	 */
	private boolean isInactiveUser()
	{
		SharedPreferences prefs = Preferences.getSharedPreferences(this, SplashActivity.class);
		long time = prefs.getLong("time", 0);

		return ((time == 0) || (System.currentTimeMillis() >= (time + ACTIVITY_TIMEOUT)));
	}

	private static boolean isNight()
	{
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);

		return ((hour < SUNRISE_HOUR) || (hour >= SUNSET_HOUR));
	}

	private ArrayList<Tag> getFavorites()
	{
		return Database.loadFavorites(this);
	}

	/**
	 * Reloads the favorites from the database on each call and scans them linearly. Returns null
	 * when the id is not a favorite, and split then drops it.
	 */
	private Tag getFavorite(int tagId)
	{
		ArrayList<Tag> tags = getFavorites();

		for (Tag tag : tags)
			if (tag.id == tagId)
				return tag;

		return null;
	}

	private ArrayList<News> getFlow(Tag tag, int size)
	throws Exception
	{
		return API.getFlow(this, tag, 1, 0, size, false, "notifs");
	}

	private void onPoll(final int startId)
	{
		new AsyncTask<Void>(this)
		{
			@Override
			protected void doInBackground()
			throws Exception
			{
				// Polling happens only for an active user, and at night only when night alerts are
				// enabled.
				if (!isInactiveUser())
					if ((!isNight()) || isNightEnabled())
						doPoll();
			}

			@Override
			protected void onProgressUpdate(Void unused)
			{
			}

			@Override
			protected void onPostExecute()
			{
				stopSelf(startId);
			}
		}.execute();
	}

	private void doPoll()
	{
		try
		{
			ArrayList<Tag> tags = getTags();

			Log.d("Polling notifications " +
				"(tags=" + concat(tags) + ")");

			// Only the first alert of a poll may play a sound
			boolean silent = false;
			// The returned tags carry the topIdx and newCount values compared below.
			ArrayList<Tag> tagListLoaded = API.getHome(this, tags, 0, true, "notifs");

			for(Tag tag : tagListLoaded)
			{
				int currentId = tag.topIdx;
				int lastId = getLastId(tag);

				// Alerts only when there are new items and the top id differs from the one saved
				// last time. For example, saved 120, current 125 and newCount 3 gives an alert
				// with min(3, notifs_size) items, after which 125 is stored.
				if ((tag.newCount > 0) && (currentId != lastId))
				{
					Log.d("Polling tag \"" + tag.name + "\" " +
						"(new=" + tag.newCount + ")");

					int size = getResources().getInteger(R.integer.notifs_size);
					ArrayList<News> flow = getFlow(tag, Math.min(tag.newCount, size));

					for (News news : flow)
					{
						// Ratings are cleared on each fetched item before the items go into the
						// notification intents.
						news.ratings = 0;
						Arrays.fill(news.rates, 0, news.rates.length, 0);
					}

					tag.count = -1;
					tag.lastIdx = flow.get(0).id;

					notifyAlert(tag, flow, tag.newCount, silent, null);
					setLastId(tag, currentId);

					// After the first alert in a poll, later alerts in the same poll are posted
					// without sound.
					silent = true;
				}
			}
		}
		catch (Exception e)
		{
			// A failure ends the loop, so the remaining tags wait for the next alarm; tags already
			// notified keep their saved ids.
			Log.e(e);
		}
	}

	/**
	 * Builds the phone notification from the first item of the flow, then mirrors it to the
	 * enabled companion devices. Images are downloaded here, on the background tasks of poll and
	 * push.
	 */
	private void notifyAlert(Tag tag, ArrayList<News> flow, int newCount, boolean silent, Bundle msg)
	{
		News news = flow.get(0);
		Bitmap icon = null;

		// The large icon is added only on API 11 and above, fetched at the system's large-icon
		// size; an item with no media gets no icon.
		if (Config.API_LEVEL >= 11)
		{
			int width = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
			int height = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
			String url = (news.medias.size() > 0) ? news.medias.get(0).url : null;

			icon = (url != null) ? API.getImage(this, url, width, height, 18) : null;
		}

		String title = tag.name;
		String subTitle = news.title;
		String extended = Html.stripHtml(news.desc);
		
		if(news.copyright != null)
			extended += "\n\n" +news.copyright;

		Bitmap background = null;

		if (Notifications.isWearableEnabled(this))
		{
			Log.d("Sending extended notification");

			String url = (news.medias.size() > 0) ? news.medias.get(0).url : null;

			background = (url != null) ? API.getImage(this, url, 400, 400, 18) : null;
		}
		else
			Log.d("Sending standard notification");

		String sound = null;

		// No sound when silent or when the setting is "null"; otherwise "notif" for the custom
		// setting and "default" for any other value.
		if (!silent && isSoundEnabled())
			sound = isCustomSound() ? "notif" : "default";

		Intent _intent = makeIntent(tag, flow, 0);

		if (msg != null)
			_intent.putExtras(msg);

		// The source is "breaking news" when the tag id is -1003 or the API's mapping of -1003,
		// and "topic" for every other tag.
		String source = ((tag.id != -1003) && (tag.id != API.getTagId(-1003))) ? "topic notification" : "breaking news notification";

		// The click goes through this service, which then opens the deep link
		Intent intent = new Intent(this, NotificationService.class);
		intent.setAction(ACTION_CLICK);
		intent.putExtra(EXTRA_INTENT, _intent);
		intent.putExtra(EXTRA_SOURCE, source);
		intent.setData(_intent.getData());

		Intent share = new Intent(this, ShareActivity.class);
		share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		share.putExtra("arg0", news);
		// The data is set to the intent's own URI form, so intents for different articles differ
		// in their data.
		share.setData(Uri.parse(IntentUtils.toUri(share)));

		Intent save = new Intent(this, SaveActivity.class);
		save.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		save.putExtra("arg0", news);
		save.setData(Uri.parse(IntentUtils.toUri(save)));

		// One id per tag. Share and save actions are passed as null when the article does not
		// allow them.
		Notifications.sendNotification(this,
			NOTIFICATION_ID | tag.id,
			icon,
			title,
			subTitle,
			extended,
			background,
			newCount,
			true,
			isOnlyOnce(),
			sound,
			intent,
			R.drawable.ic_btn_share,
			getString(R.string.options_share),
			news.isShareable() ? share : null,
			R.drawable.ic_btn_save,
			getString(R.string.options_save),
			news.isSaveable() ? save : null);

		if (SANotification.isEnabled(this))
		{
			int version = SANotification.getGearVersion(this);

			// Gear versions below 3 receive plain text plus "tagId;tagName" and the article id;
			// version 3 and above receive a rich card with a 360×240 image and the deep-link URI.
			if (version < 3)
			{
				Log.d("Sending standard notification to Samsung Gear " + version);

				String appName = SANotification.getGearPackage(this);

				SANotification.sendNotification(this,
					title,
					subTitle,
					appName,
					tag.id + ";" + tag.name,
					news.id + "");
			}
			else
			{
				Log.d("Sending rich notification to Samsung Gear " + version);

				String url = (news.medias.size() > 0) ? news.medias.get(0).url : null;
				// Reuses the background variable; the phone notification has already been sent at
				// this point, so it is unaffected.
				background = (url != null) ? API.getImage(this, url, 360, 240, 18) : null;

				SANotification.sendRichNotification(this,
					NOTIFICATION_ID | tag.id,
					title,
					news.provName,
					subTitle,
					extended,
					background,
					getUri(tag, news));

			}
		}

		if (NotificationUtil2.isEnabled(this))
		{
			Log.d("Sending notification to Sony Smart Extension");

			String url = (news.medias.size() > 0) ? news.medias.get(0).url : null;

			NotificationUtil2.addEvent(this,
				title,
				url,
				subTitle,
				extended,
				url,
				news.pubDate,
				getUri(tag, news));
		}
	}

	private String getUri(Tag tag, News news)
	{
		// Builds the deep link labelled "smartextension", which is used by both the Gear rich path
		// and the Sony path.
		Uri uri = DeepLinkActivity.getUri(this, tag, news, "smartextension");
		return uri.toString();
	}

	private Intent makeIntent(Tag tag, ArrayList<News> flow, int index)
	{
		return DeepLinkActivity.makeIntent(this, tag, flow, index, -1);
	}

	private void onPush(final Bundle msg, final int startId)
	{
		new AsyncTask<Void>(this)
		{
			@Override
			protected void doInBackground()
			throws Exception
			{
				doPush(msg);
			}

			@Override
			protected void onProgressUpdate(Void unused)
			{
			}

			@Override
			protected void onPostExecute()
			{
				stopSelf(startId);
			}
		}.execute();
	}

	/**
	 * Unlike polling, a push ignores user inactivity, and night only makes it silent. An
	 * "articleId" key gives an article alert, a "message" key gives a text alert, and a bundle
	 * with neither posts nothing.
	 */
	private void doPush(Bundle msg)
	{
		boolean silent = true;

		try
		{
			if ((!isNight()) || isNightEnabled())
				silent = false;

			if (msg.containsKey("articleId"))
			{
				// Bundle values arrive as strings. A missing tagId defaults to breaking news
				// (-1003), and a non-numeric value throws NumberFormatException, which the catch
				// below logs.
				int tagId = Integer.parseInt(msg.getString("tagId", "-1003"));
				String tagName = msg.getString("tagName", getString(R.string.tag_breaking_news));
				int id = Integer.parseInt(msg.getString("articleId", "0"));
				Tag tag = Tag.makeTag(this, tagId, tagName, null);
				News news = API.getNews(this, tag, id, "notifs");

				if (news == null)
					throw new Exception("No article found for id " + id);

				ArrayList<News> flow = new ArrayList<News>();
				flow.add(news);

				news.ratings = 0;
				Arrays.fill(news.rates, 0, news.rates.length, 0);

				tag.count = -1;
				tag.lastIdx = news.id;

				// The new count is fixed at 1, and the push extras are forwarded into the
				// deep-link intent.
				notifyAlert(tag, flow, 1, silent, msg);
			}
			else if (msg.containsKey("message"))
			{
				String title = getString(R.string.app_name);
				String message = msg.getString("message");

				notifyMessage(title, message, silent, msg);
			}
		}
		catch (Exception e)
		{
			Log.e(e);
		}
	}

	private void notifyMessage(String title, String message, boolean silent, Bundle msg)
	{
		Intent intent = new Intent(this, SplashActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.putExtra("source", "text notification");

		if(msg!=null)
			intent.putExtras(msg);

		// Uses the bare base id, so every text message shares one notification id.
		Notifications.sendNotification(this,
				NOTIFICATION_ID,
				title,
				message,
				intent);
	}

	private void onClick(Intent intent, String source, int startId)
	{
		try
		{
			// The source falls back to "notification" when the click intent carried none.
			DeepLinkActivity.startActivity(this, intent, (source != null) ? source : "notification");
		}
		catch (Exception e)
		{
			Log.e(e);
			// A failure is both logged and shown to the user as a toast with the exception text.
			Activity.makeToast(this, Log.getThrowableString(e));
		}

		stopSelf(startId);
	}

	private void onDelete(int startId)
	{
		stopSelf(startId);
	}

	/**
	 * Comma-separated tag ids, used only in log lines; an empty list gives "".
	 */
	private String concat(ArrayList<Tag> tags)
	{
		StringBuffer buf = new StringBuffer();

		for (Tag tag : tags)
		{
			if (buf.length() > 0)
				buf.append(',');

			buf.append(tag.id);
		}

		return buf.toString();
	}

	/**
	 * Parses the stored "custom_news" list. The empty check matters because splitting "" would
	 * yield one empty element that fails to parse. Ids of -1000 and below are loaded through
	 * loadTag, other ids must be favorites, and a non-numeric entry throws.
	 */
	private ArrayList<Tag> split(String values)
	{
		String[] ss = (values.length() > 0) ? values.split(",") : new String[0];
		ArrayList<Tag> tags = new ArrayList<Tag>();

		for (int i = 0; i < ss.length; i++)
		{
			int id = Integer.parseInt(ss[i]);

			Tag tag;

			if (id <= -1000)
				tag = loadTag(id);
			else
				tag = getFavorite(id);

			if (tag != null)
				tags.add(tag);
		}

		return tags;
	}

	private SharedPreferences getSharedPreferences()
	{
		return Preferences.getSharedPreferences(this);
	}

	private SharedPreferences getSharedPreferences(String tag)
	{
		return Preferences.getSharedPreferences(this, tag);
	}

	/**
	 * Breaking news is enabled by default and is appended last. For example, "5,-1004" with
	 * breaking news on gives favorite 5 (if it still exists), then tag -1004, then tag -1003.
	 */
	private ArrayList<Tag> getTags()
	{
		SharedPreferences prefs = getSharedPreferences();
		ArrayList<Tag> tags = split(prefs.getString("custom_news", ""));

		if (prefs.getBoolean("breaking_news", true))
			tags.add(loadTag(-1003));

		return tags;
	}

	private int getWindowDelay()
	{
		// 30 × 60 × 1,000 = 1,800,000 ms.
		return 30 * 60 * 1000;
	}

	private int getPollingDelay()
	{
		// The setting stores minutes as a string; the default "30" becomes 1,800,000 ms. Values
		// above 35,791 minutes overflow int.
		int value = Integer.parseInt(getSharedPreferences().getString("notifs_delay", "30"));
		int delay = value * 60 * 1000;
		return delay;
	}

	private boolean isNightEnabled()
	{
		// "notifs_silent" defaults to true, which means night alerts are off unless the user
		// changes it.
		return !getSharedPreferences().getBoolean("notifs_silent", true);
	}

	private boolean isSoundEnabled()
	{
		// For "notifs_sound_", "null" means no sound, "custom" means the app's own sound, and any
		// other value means the default sound.
		return !getSharedPreferences().getString("notifs_sound_", "custom").equals("null");
	}

	private boolean isCustomSound()
	{
		return getSharedPreferences().getString("notifs_sound_", "custom").equals("custom");
	}

	private boolean isOnlyOnce()
	{
		return getSharedPreferences().getBoolean("notifs_once", true);
	}

	/**
	 * Reads lastIdx from the "notifs" preferences, keyed by the API's tag id. When it is 0 (never
	 * saved), fetches one item and stores that item's id, or 1 if the tag is empty, so the fetch
	 * is not repeated. A failed fetch leaves 0, and the next call tries again.
	 */
	private Tag loadTag(int tagId)
	{
		API.getImageUrl(this, null, -1, -1, 0);

		SharedPreferences prefs = getSharedPreferences("notifs");
		Tag tag = Tag.makeTag(this, tagId, null, null);

		tag.lastIdx = prefs.getInt(API.getTagId(tag.id) + ".lastIdx", 0);

		if (tag.lastIdx == 0)
		{
			try
			{
				ArrayList<News> flow = getFlow(tag, 1);

				tag.lastIdx = (flow.size() > 0) ? flow.get(0).id : 1;

				saveTag(tag);
			}
			catch (Exception e)
			{
				Log.e(e);
			}
		}

		return tag;
	}

	private void saveTag(Tag tag)
	{
		SharedPreferences prefs = getSharedPreferences("notifs");
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt(API.getTagId(tag.id) + ".lastIdx", tag.lastIdx);

		editor.apply();
	}

	/**
	 * The ".lastId" key is separate from ".lastIdx" and holds the topIdx from the last alert,
	 * which doPoll uses to detect changes; it returns 0 before any alert.
	 */
	private int getLastId(Tag tag)
	{
		SharedPreferences prefs = getSharedPreferences("notifs");
		return prefs.getInt(API.getTagId(tag.id) + ".lastId", 0);
	}

	private void setLastId(Tag tag, int lastId)
	{
		SharedPreferences prefs = getSharedPreferences("notifs");
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt(API.getTagId(tag.id) + ".lastId", lastId);

		// apply writes the value asynchronously; the in-memory preferences reflect it immediately.
		editor.apply();
	}
}
