/*
 * Started service that carries out all widget work, chosen by the intent action. Update fetches
 * each widget's feed in the background. Resize, arrow clicks and finished image downloads redraw
 * from the feed saved in WidgetDatabase. Content clicks open the current item, and delete clears
 * stored state. Per-widget state lives in WidgetConfig (tag, "tagId", "index"). Every path ends
 * with stopSelf(startId), either directly or in a task's onPostExecute, so each request releases
 * only its own start.
 */
package com.solvarex.sportsrep.appwidget.v3;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.ext.app.Activity;
import android.ext.graphics.BitmapFactory;
import android.ext.os.AsyncTask;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.solvarex.sportsrep.DeepLinkActivity;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.appwidget.WidgetConfig;
import com.solvarex.sportsrep.appwidget.WidgetDatabase;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;

import java.util.ArrayList;

public class WidgetService extends Service {
	public static final String ACTION_RESIZE = "widget.intent.action.RESIZE";
	public static final String ACTION_UPDATE = "widget.intent.action.UPDATE";
	public static final String ACTION_DELETE = "widget.intent.action.DELETE";
	public static final String ACTION_CLICK = "widget.intent.action.CLICK";
	public static final String ACTION_DOWNLOAD = "widget.intent.action.DOWNLOAD";
	public static final String EXTRA_VIEW_ID = "widget.intent.extra.VIEW_ID";
	public static final String EXTRA_URL = "widget.intent.extra.URL";

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// A null intent becomes "" and falls through to stopSelf. An intent without an action is
		// treated as an update.
		String action = (intent != null ? intent.getAction() : "");
		if (action == null) action = ACTION_UPDATE;
		if (action.equals(ACTION_UPDATE)) {
			int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			onUpdate(appWidgetIds, startId);
		} else if (action.equals(ACTION_RESIZE)) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			onResize(appWidgetId, startId);
		} else if (action.equals(ACTION_CLICK)) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			int viewId = intent.getIntExtra(EXTRA_VIEW_ID, 0);
			onClick(appWidgetId, viewId, startId);
		} else if (action.equals(ACTION_DOWNLOAD)){
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			String url = intent.getStringExtra(EXTRA_URL);
			onDownload(appWidgetId, url, startId);
		} else if (action.equals(ACTION_DELETE)) {
			int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			onDeleted(appWidgetIds, startId);
		} else {
			stopSelf(startId);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// Requests are not redelivered if the process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * All listed widgets are fetched one after another in one task, and the start is released only
	 * after the last one.
	 */
	private void onUpdate(final int[] appWidgetIds, final int startId) {
		new AsyncTask<Void>(this) {
			protected void doInBackground() throws Exception {
				for (int appWidgetId : appWidgetIds) {
					doUpdate(appWidgetId, false);
				}
			}

			protected void onProgressUpdate(Void progress) {
			}

			protected void onPostExecute() {
				stopSelf(startId);
			}
		}.execute();
	}
	
	/**
	 * A fresh fetch shows the loading view first. Any exception from building the views, fetching
	 * included, is replaced by the error view, so the widget always receives some layout.
	 */
	private void doUpdate(int appWidgetId, boolean loadFromDatabase) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		if (!loadFromDatabase) {
			widgetManager.updateAppWidget(appWidgetId, getLoadingView());
		}
		try {
			widgetManager.updateAppWidget(appWidgetId, getRemoteViews(appWidgetId, loadFromDatabase));
		} catch (Exception error) {
			Log.e(error);
			widgetManager.updateAppWidget(appWidgetId, getErrorView(appWidgetId, error));
		}
	}
	
	private RemoteViews getLoadingView() {
		// The loading layout needs neither widget id nor tag, so 0 and null are passed.
		WidgetAdapter adapter = new WidgetAdapter(this, 0, null);
		return adapter.getLoadingView();
	}
	
	private RemoteViews getRemoteViews(int appWidgetId, boolean loadFromDatabase) throws Exception {
		Tag tag = WidgetConfig.getTag(this, appWidgetId);
		ArrayList<News> items = getFlow(appWidgetId, loadFromDatabase);
		int index = WidgetConfig.getInt(this, appWidgetId, "index", 0);
		
		WidgetAdapter adapter = new WidgetAdapter(this, appWidgetId, tag);
		adapter.onDataSetChanged(items);
		
		// An empty feed passes -1. A stored index past the end also gets a null item, so both
		// cases show the empty view.
		return adapter.getViewAt(items.size() > 0 ? index : -1);
	}
	
	private RemoteViews getErrorView(int appWidgetId, Exception error) {
		Tag tag = null;
		// Reading the tag may itself be what failed, so the error view falls back to a null tag.
		try { tag = WidgetConfig.getTag(this, appWidgetId); } catch (Exception e) { }
		
		WidgetAdapter adapter = new WidgetAdapter(this, appWidgetId, tag);
		adapter.onError(error);
		return adapter.getViewAt(-1);
	}
	
	/**
	 * A fresh fetch caches provider icons and saves the feed. On failure the saved feed is used
	 * and the error logged; if that also fails, the original error is rethrown. The index resets
	 * to 0 after the fallback too, because the list may have changed.
	 */
	private ArrayList<News> getFlow(int appWidgetId, boolean loadFromDatabase) throws Exception {
		ArrayList<News> items;
		if (loadFromDatabase) {
			items = WidgetDatabase.loadFlow(this, appWidgetId);
		} else {
			Tag tag = WidgetConfig.getTag(this, appWidgetId);
			try {
				items = API_getFlow(tag);
				for (News item : items) {
					API.getProviderIcon(this, item, 16); // precache provider icons
				}
				WidgetDatabase.saveFlow(this, appWidgetId, items);
			} catch (Exception error) {
				try {
					items = WidgetDatabase.loadFlow(this, appWidgetId);
					Log.e(error);
				} catch (Exception e) {
					throw error;
				}
			}
			WidgetConfig.putInt(this, appWidgetId, "index", 0);
		}
		return items;
	}
	
	private ArrayList<News> API_getFlow(Tag tag) throws Exception {
		// The number of items fetched comes from an integer resource.
		int ITEM_COUNT = getResources().getInteger(R.integer.widget_size);
		return API.getFlow(this, tag, 1, 0, ITEM_COUNT, false, "widget");
	}
	
	/**
	 * Resize redraws from the saved feed on the calling thread, with no loading view.
	 */
	private void onResize(int appWidgetId, int startId) {
		doUpdate(appWidgetId, true);
		stopSelf(startId);
	}
	
	private void onClick(int appWidgetId, int viewId, int startId) {
		switch (viewId) {
			case R.id.no_news: {
				// A missing "tagId" reads as 0 and opens the configurator; otherwise the click
				// retries the update.
				int tagId = WidgetConfig.getInt(this, appWidgetId, "tagId", 0);
				if (tagId == 0) { doConfig(appWidgetId); stopSelf(startId); }
				else onUpdate(new int[] { appWidgetId }, startId);
				break;
			}
			case R.id.content: {
				try {
					Intent intent = makeIntent(appWidgetId);
					DeepLinkActivity.startActivity(this, intent, "widget");
				} catch (Exception error) {
					Log.e(error);
					Activity.makeToast(this, Log.getThrowableString(error));
				}
				stopSelf(startId);
				break;
			}
			case R.id.left:
			case R.id.right: {
				int index = WidgetConfig.getInt(this, appWidgetId, "index", 0);

				int count = 0;
				// If the saved feed cannot be read, count stays 0 and the right arrow never
				// advances.
				try { count = getFlow(appWidgetId, true).size(); } catch (Exception e) { }
				boolean update = true;
				if (viewId == R.id.left) {
					if (index > 0) --index;
					else update = false;
				} else {
					// With 5 items, index 4 cannot move right, so nothing is redrawn.
					if (index < count - 1) ++index;
					else update = false;
				}
				
				if (!update) {
					stopSelf(startId);
					break;
				}
				
				// The index is saved before redrawing because getRemoteViews reads it back from
				// WidgetConfig.
				WidgetConfig.putInt(this, appWidgetId, "index", index);
				doUpdate(appWidgetId, true);
				stopSelf(startId);
				break;
			}
			default: {
				stopSelf(startId);
				break;
			}
		}
	}
	
	private void doConfig(int appWidgetId) {
		Intent intent = new Intent(this, WidgetConfigurator.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // needed to start an activity from a service
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		startActivity(intent);	
	}
	
	/**
	 * The activity gets the saved feed and the current index, so it opens the item the widget
	 * shows.
	 */
	private Intent makeIntent(int appWidgetId) throws Exception {
		Tag tag = WidgetConfig.getTag(this, appWidgetId);
		ArrayList<News> items = getFlow(appWidgetId, true);
		int index = WidgetConfig.getInt(this, appWidgetId, "index", 0);
		return DeepLinkActivity.makeIntent(this, tag, items, index, -1);
	}
	
	private void onDownload(final int appWidgetId, final String url, final int startId) {
		// Runs on the executor BitmapFactory provides, and redraws through publishProgress only
		// when the image decodes.
		new AsyncTask<Void>(this, BitmapFactory.DEFAULT_EXECUTOR) {
			protected void doInBackground() throws Exception {
				Bitmap bmp = BitmapFactory.decodeUrl(WidgetService.this, url, true, true);
				if (bmp != null) publishProgress(null); // refresh the widget with the downloaded image
			}

			protected void onProgressUpdate(Void progress) {
				doUpdate(appWidgetId, true);
			}

			protected void onPostExecute() {
				stopSelf(startId);
			}
		}.execute();
	}
	
	/**
	 * Each widget is cleaned up separately; a failure is logged and the loop goes on with the
	 * rest.
	 */
	private void onDeleted(int[] appWidgetIds, int startId) {
		for (int appWidgetId : appWidgetIds) {
			try {
				WidgetConfig.clear(this, appWidgetId);
				WidgetDatabase.removeFlow(this, appWidgetId);
			} catch (Exception error) {
				Log.e(error);
			}
		}
		stopSelf(startId);
	}
}
