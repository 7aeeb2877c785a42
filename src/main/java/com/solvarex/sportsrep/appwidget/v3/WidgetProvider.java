/*
 * Turns widget lifecycle callbacks into WidgetService intents: update and delete forward the full
 * id array, resize forwards one id. The service does the work, so these hooks return right after
 * starting it.
 */
package com.solvarex.sportsrep.appwidget.v3;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class WidgetProvider extends com.solvarex.sportsrep.appwidget.WidgetProvider {
	
	protected void onUpdate(Context context, int[] appWidgetIds) {
		Intent intent = new Intent(context, WidgetService.class);
		intent.setAction(WidgetService.ACTION_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}
	
	/**
	 * Resize only asks the service to redraw from the stored feed; no network fetch follows.
	 */
	protected void onResize(Context context, int appWidgetId) {
		Intent intent = new Intent(context, WidgetService.class);
		intent.setAction(WidgetService.ACTION_RESIZE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.startService(intent);
	}
	
	protected void onDelete(Context context, int[] appWidgetIds) {
		Intent intent = new Intent(context, WidgetService.class);
		intent.setAction(WidgetService.ACTION_DELETE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}
}
