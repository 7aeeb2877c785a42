/*
 * Runs the scheduled offline download as a started service with two actions. SETUP reads the saved
 * topics. If there are any, it arms a daily exact repeating wake-up alarm at the configured time,
 * which sends SAVE back to this service; with no topics it cancels that alarm. SAVE downloads each
 * topic's flow and, if enabled, its images through the Offline helpers, without progress, then
 * posts a notification with a completion message or the error. Each action runs in its own
 * AsyncTask and stops the service with its start id when it ends.
 */
package com.solvarex.sportsrep.offline;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.ext.net.HttpClient;
import android.ext.os.AsyncTask;
import android.ext.support.AlarmManagerCompat;
import android.ext.util.Log;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.SplashActivity;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.notifs.Notifications;

import java.io.IOException;
import java.util.ArrayList;

public class OfflineService extends Service
{
	public final static String ACTION_SETUP = "offline.intent.action.SETUP";
	public final static String ACTION_SAVE = "offline.intent.action.SAVE";
	private final static int NOTIFICATION_ID = 654321;

	@Override
	public void onCreate()
	{
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Not sticky: a killed service is not restarted just to repeat its work, because the alarm
		// sends SAVE again.
		onStart(intent, startId);
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Builds the comma-separated id list for log messages, for example "3,7" for ids 3 and 7.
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

	private String format(long msec)
	{
		int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
		return DateUtils.formatDateTime(this, msec, flags);
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		// A null intent gets an empty action and only stops the service, while an intent without
		// an action is treated as a setup request.
		String action = (intent != null ? intent.getAction() : "");
		if (action == null)
			action = ACTION_SETUP;

		if (action.equals(ACTION_SETUP))
			onSetup(startId);
		else if (action.equals(ACTION_SAVE))
			onSave(startId);
		else
			stopSelf(startId);
	}

	private void onSetup(final int startId)
	{
		new AsyncTask<Void>(this)
		{
			@Override
			protected void doInBackground() throws Exception
			{
				doSetup();
			}

			@Override
			protected void onProgressUpdate(Void nothing)
			{
			}

			@Override
			protected void onPostExecute()
			{
				// stopSelf(startId) stops the service only if no newer start request has arrived
				// since.
				stopSelf(startId);
			}
		}.execute();
	}

	private void doSetup()
	{
		Intent alarm_intent = new Intent(this, OfflineService.class);
		alarm_intent.setAction(ACTION_SAVE);
		AlarmManagerCompat manager = AlarmManagerCompat.from(this);
		// The same request code and intent give the same PendingIntent every time, so setting the
		// alarm replaces the earlier one and cancel finds it.
		PendingIntent operation = PendingIntent.getService(this, 0, alarm_intent, PendingIntent.FLAG_UPDATE_CURRENT);

		ArrayList<Tag> tags = getTags();
		if (tags.size() > 0)
		{
			long day = AlarmManager.INTERVAL_DAY;
			// Gets its trigger time from Notifications.computeTriggerAtTime, given the stored time
			// of day in milliseconds and a one-day period.
			long trigger = Notifications.computeTriggerAtTime(getTime(), day);

			Log.d("Starting offline alarm (tags=" + concat(tags) + " time=" + format(trigger) + ")");
			manager.setExactRepeating(AlarmManager.RTC_WAKEUP, trigger, day, operation);
		}
		else
		{
			Log.d("Stopping offline alarm");
			manager.cancel(operation);
		}
	}

	private void onSave(final int startId)
	{
		new AsyncTask<Void>(this)
		{
			@Override
			protected void doInBackground() throws Exception
			{
				doSave();
			}

			@Override
			protected void onProgressUpdate(Void nothing)
			{
			}

			@Override
			protected void onPostExecute()
			{
				stopSelf(startId);
			}
		}.execute();
	}

	private void doSave()
	{
		try
		{
			ArrayList<Tag> tags = getTags();
			Log.d("Saving offline topics (tags=" + concat(tags) + ")");
			// Without a connection the whole save fails at once, and the catch posts the error as
			// a notification.
			if (!HttpClient.isConnected(this))
				throw new IOException("Network connection error");
			int size = getSize();
			boolean images = getImages();
			// An exception from any topic skips all remaining topics, and the error text is sent
			// as the notification.
			for (Tag tag : tags)
			{
				Log.d("Saving topic \"" + tag.name + "\"");
				ArrayList<News> flow = Offline.getFlow(this, tag, size);
				Offline.saveFlow(this, tag, flow);
				if (images)
					Offline.saveImages(this, flow, null);
			}
			Log.d("Saving done");
			sendNotification(getString(R.string.notif_wakeup));
		}
		catch (Exception e)
		{
			Log.e(e);
			sendNotification(Log.getThrowableString(e));
		}
	}

	private void sendNotification(String msg)
	{
		// Nothing is posted when the notification preference is off. Tapping the notification
		// opens SplashActivity as a launcher start with a source extra.
		if (getNotification())
		{
			String text = getString(R.string.offline_title);
			Intent intent = new Intent(this, SplashActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.putExtra("source", "offline notification");
			Notifications.sendNotification(this, NOTIFICATION_ID, text, msg, intent);
		}
	}

	/**
	 * These getters delegate to Offline so the service and the dialog read the same preferences.
	 */
	private ArrayList<Tag> getTags()
	{
		return Offline.getTags(this);
	}

	private int getTime()
	{
		return Offline.getTime(this);
	}

	private int getSize()
	{
		return Offline.getSize(this);
	}

	private boolean getImages()
	{
		return Offline.getImages(this);
	}

	private boolean getNotification()
	{
		return Offline.getNotification(this);
	}
}
