/*
 * Runs all widget work behind one started service. onStart dispatches on the intent's action to
 * the update, resize, item-click or delete handler, and each handler ends with stopSelf for its
 * own start id. An update builds the widget frame with its title, home, refresh and adapter
 * bindings, then tells the host the collection data changed, which makes WidgetAdapterFactory
 * reload. An item click reads the fill-in extras set on each row and either opens the tag picker,
 * refreshes, or opens the app at the clicked news item.
 */
package com.solvarex.sportsrep.appwidget.v11;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.ext.app.Activity;
import android.ext.content.IntentUtils;
import android.ext.util.Log;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.solvarex.sportsrep.DeepLinkActivity;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.SplashActivity;
import com.solvarex.sportsrep.appwidget.WidgetConfig;
import com.solvarex.sportsrep.appwidget.WidgetDatabase;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;

import java.util.ArrayList;

public class WidgetService extends Service {

	public static final String ACTION_UPDATE = "widget.intent.action.UPDATE";
	public static final String ACTION_RESIZE = "widget.intent.action.RESIZE";
	public static final String ACTION_ITEM_CLICK = "widget.intent.action.ITEM_CLICK";
	public static final String ACTION_DELETE = "widget.intent.action.DELETE";

	/**
	 * Extras shared by the provider, configurator and adapter factory; the item extras are set on
	 * each row by WidgetAdapterFactory.
	 */
	public static final String EXTRA_MODE = "widget.intent.extra.MODE";
	public static final String EXTRA_ITEM_TYPE = "widget.intent.extra.ITEM_TYPE";
	public static final String EXTRA_ITEM_POSITION = "widget.intent.extra.ITEM_POSITION";
	public static final String EXTRA_ITEM_ID = "widget.intent.extra.ITEM_ID";


	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A null intent yields an empty action, which matches no branch and only stops this start.
		// An intent without an action is treated as an update.
		String action = intent != null ? intent.getAction() : "";
		if (action == null) {
			// no action: treat as an update
			action = ACTION_UPDATE;
		}

		if (action.equals( ACTION_UPDATE )) {
			int[] appWidgetIds = intent.getIntArrayExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS );
			int mode = intent.getIntExtra( EXTRA_MODE, WidgetAdapter.MODE_LIST );
			onUpdate( appWidgetIds, mode, startId );
		}
		else if (action.equals( ACTION_RESIZE )) {
			int appWidgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, 0 );
			int mode = intent.getIntExtra( EXTRA_MODE, WidgetAdapter.MODE_LIST );
			onResize( appWidgetId, mode, startId );
		}
		else if (action.equals( ACTION_ITEM_CLICK )) {
			int appWidgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, 0 );
			int mode = intent.getIntExtra( EXTRA_MODE, WidgetAdapter.MODE_LIST );
			int type = intent.getIntExtra( EXTRA_ITEM_TYPE, 0 );
			int position = intent.getIntExtra( EXTRA_ITEM_POSITION, 0 );
			long id = intent.getLongExtra( EXTRA_ITEM_ID, 0 );
			onItemClick( appWidgetId, mode, type, position, id, startId );
		}
		else if (action.equals( ACTION_DELETE )) {
			int[] appWidgetIds = intent.getIntArrayExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS );
			onDeleted( appWidgetIds, startId );
		}
		else {
			stopSelf( startId );
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart( intent, startId );
		// Not sticky, so the system does not restart the service with a null intent after the
		// process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A failure on one widget is logged and the others still update. stopSelf with this start id
	 * stops the service only if no later start is pending.
	 */
	private void onUpdate(int[] appWidgetIds, int mode, int startId) {
		for (int appWidgetId: appWidgetIds) {
			try {
				doUpdate( appWidgetId, mode, false );
			}
			catch (Exception e) {
				Log.e( e );
			}
		}
		stopSelf( startId );
	}

	/**
	 * With dontTouchViews the layout is kept and only the collection is marked changed, which
	 * triggers onDataSetChanged in the adapter factory.
	 */
	private void doUpdate(int appWidgetId, int mode, boolean dontTouchViews) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( this );
		if (! dontTouchViews) {
			RemoteViews rv = getRemoteViews( appWidgetId, mode );
			appWidgetManager.updateAppWidget( appWidgetId, rv );
		}
		int viewId = mode == WidgetAdapter.MODE_LIST ? R.id.list : R.id.stack;
		appWidgetManager.notifyAppWidgetViewDataChanged( new int[] { appWidgetId }, viewId );
	}

	private RemoteViews getRemoteViews(int appWidgetId, int mode) {
		RemoteViews rv = new RemoteViews(
				getPackageName(),
				mode == WidgetAdapter.MODE_LIST ? R.layout.widget_list : R.layout.widget_stack
			);

		// Set view id
		int viewid = mode == WidgetAdapter.MODE_LIST ? R.id.list : R.id.stack;

		// Set title (tag name)
		try {
			// If the tag cannot be read, the header shows the error title instead.
			Tag tag = WidgetConfig.getTag( this, appWidgetId );
			rv.setTextViewText( R.id.title, tag.name );
		}
		catch (Exception e) {
			Log.e( e );
			rv.setTextViewText( R.id.title, getString( R.string.dialog_error_title ) );
		}

		// Set Home as Up Intent
		Intent homeIntent = new Intent( this, SplashActivity.class );
		homeIntent.setAction( Intent.ACTION_MAIN );
		homeIntent.addCategory( Intent.CATEGORY_LAUNCHER );
		homeIntent.putExtra( "source", "widget" );
		PendingIntent homePendingIntent = PendingIntent.getActivity( this, 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT );
		rv.setOnClickPendingIntent( R.id.home_as_up, homePendingIntent );

		// Set Update Intent
		Intent updaterIntent = new Intent( this, WidgetService.class );
		updaterIntent.setAction( ACTION_UPDATE );
		updaterIntent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId } );
		updaterIntent.putExtra( EXTRA_MODE, mode );
		// The data URI is built from the intent's own extras, so pending intents for different
		// widgets or modes are not merged into one by FLAG_UPDATE_CURRENT.
		updaterIntent.setData( Uri.parse( IntentUtils.toUri( updaterIntent ) ) );
		PendingIntent updaterPendingIntent = PendingIntent.getService( this, appWidgetId, updaterIntent, PendingIntent.FLAG_UPDATE_CURRENT );
		rv.setOnClickPendingIntent( R.id.refresh, updaterPendingIntent );

		// Specify a view adapter for list view
		Intent intent = new Intent( this, WidgetAdapter.class );
		intent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
		intent.putExtra( EXTRA_MODE, mode );
		// A distinct data URI for each widget and mode makes the host bind a separate factory for
		// each.
		intent.setData( Uri.parse( IntentUtils.toUri( intent ) ) );
		rv.setRemoteAdapter( appWidgetId, viewid, intent );

		// Set empty view for list view
		rv.setEmptyView( viewid, R.id.progress );

		// Set list item click intent
		Intent itemClickIntent = new Intent( this, WidgetService.class );
		itemClickIntent.setAction( ACTION_ITEM_CLICK );
		itemClickIntent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
		itemClickIntent.putExtra( EXTRA_MODE, mode );
		itemClickIntent.setData( Uri.parse( IntentUtils.toUri( itemClickIntent ) ) );
		PendingIntent itemClickPendingIntent = PendingIntent.getService( this, appWidgetId, itemClickIntent, PendingIntent.FLAG_UPDATE_CURRENT );
		// This template is merged with each row's fill-in intent, which adds the type, position
		// and id.
		rv.setPendingIntentTemplate( viewid, itemClickPendingIntent );

		return rv;
	}

	private void onResize(int appWidgetId, int mode, int startId) {
		try {
			doUpdate( appWidgetId, mode, true );
		}
		catch (Exception e) {
			Log.e( e );
		}
		stopSelf( startId );
	}

	private void onItemClick(int appWidgetId, int mode, int type, int position, long id, int startId) {
		// Special case - "Pick a tag"
		if (type == 0) {
			// Type 0 is the empty row. With no stored tag id it opens the tag picker; otherwise it
			// acts as a refresh, and onUpdate stops the service itself.
			if (WidgetConfig.getInt( this, appWidgetId, "tagId", 0 ) == 0) {
				doConfig( appWidgetId, mode );
				stopSelf( startId );
				return;
			}
			// else - update
			onUpdate( new int[] { appWidgetId }, mode, startId );
			return;
		}

		try {
			// Errors while building or starting the jump are shown as a toast as well as logged.
			Intent jump = makeIntent( appWidgetId, type, position, id );
			DeepLinkActivity.startActivity( this, jump, "widget" );
		}
		catch (Exception e) {
			Log.e( e );
			Activity.makeToast( this, Log.getThrowableString( e ) );
		}
		stopSelf( startId );
	}

	private void doConfig(int appWidgetId, int mode) {
		Intent startActivity = new Intent( this, mode == WidgetAdapter.MODE_LIST ?
				WidgetListConfigurator.class :
				WidgetStackConfigurator.class );
		startActivity.setAction( AppWidgetManager.ACTION_APPWIDGET_CONFIGURE );
		// NEW_TASK is required to start an activity from a service context.
		startActivity.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		startActivity.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
		startActivity( startActivity );
	}

	private Intent makeIntent(int appWidgetId, int type, int position, long id) throws Exception {
		Intent jump;
		// For a news row the saved flow is reloaded and the row is found again from the clicked
		// id, so the position sent with the click is replaced. The "more" row opens the tag with
		// no item selected.
		if (type == 1) {

			Tag tag = WidgetConfig.getTag( this, appWidgetId );
			ArrayList<News> items = WidgetDatabase.loadFlow( this, appWidgetId );
			position = getPosition( items, (int) id );
			jump = DeepLinkActivity.makeIntent( this, tag, items, position, -1 );

		}
		else {

			Tag tag = WidgetConfig.getTag( this, appWidgetId );
			jump = DeepLinkActivity.makeIntent( this, tag, null, -1, -1 );

		}
		return jump;
	}

	/**
	 * Linear scan that skips placeholders; an id that is not found gives 0, the first row.
	 */
	private static int getPosition(ArrayList<News> flow, int id) {
		for (int i = 0, l = flow.size(); i < l; ++i) {
			News item = flow.get( i );
			if (item != null && item.id == id) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Removes each widget's stored config and saved flow; a failure on one widget does not stop
	 * the others.
	 */
	private void onDeleted(int[] appWidgetIds, int startId) {
		for (int appWidgetId: appWidgetIds) {
			try {
				WidgetConfig.clear( this, appWidgetId );
				WidgetDatabase.removeFlow( this, appWidgetId );
			}
			catch (Exception e) {
				Log.e( e );
			}
		}
		stopSelf( startId );
	}

}
