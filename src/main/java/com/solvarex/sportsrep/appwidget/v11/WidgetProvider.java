/*
 * Turns widget update, resize and delete events into WidgetService intents. Each intent carries
 * the display mode given by the subclass, so the work runs in the service rather than in the
 * receiver.
 */
package com.solvarex.sportsrep.appwidget.v11;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class WidgetProvider extends com.solvarex.sportsrep.appwidget.WidgetProvider {
	private int m_mode;

	public WidgetProvider(int mode) {
		m_mode = mode;
	}


	@Override
	protected void onUpdate(Context context, int[] appWidgetIds) {
		Intent updaterIntent = new Intent( context, WidgetService.class );
		updaterIntent.setAction( WidgetService.ACTION_UPDATE );
		updaterIntent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds );
		updaterIntent.putExtra( WidgetService.EXTRA_MODE, m_mode );
		context.startService( updaterIntent );
	}

	/**
	 * Only the resized widget's id is sent; the service then refreshes the data without rebuilding
	 * the layout.
	 */
	@Override
	protected void onResize(Context context, int appWidgetId) {
		Intent resizeIntent = new Intent( context, WidgetService.class );
		resizeIntent.setAction( WidgetService.ACTION_RESIZE );
		resizeIntent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
		resizeIntent.putExtra( WidgetService.EXTRA_MODE, m_mode );
		context.startService( resizeIntent );
	}

	/**
	 * The deleted ids are sent so the service can clear each widget's stored tag and saved flow.
	 */
	@Override
	protected void onDelete(Context context, int[] appWidgetIds) {
		Intent deletedIntent = new Intent( context, WidgetService.class );
		deletedIntent.setAction( WidgetService.ACTION_DELETE );
		deletedIntent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds );
		deletedIntent.putExtra( WidgetService.EXTRA_MODE, m_mode );
		context.startService( deletedIntent );
	}
}
