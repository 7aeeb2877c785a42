/*
 * Hands each widget's collection view a factory built from the widget id and display mode carried
 * in the binding intent, with list mode used when no mode is given.
 */
package com.solvarex.sportsrep.appwidget.v11;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetAdapter extends RemoteViewsService {
	public static final int MODE_LIST = 0;
	public static final int MODE_STACK = 1;

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		int appWidgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, 0 );
		int mode = intent.getIntExtra( WidgetService.EXTRA_MODE, MODE_LIST );
		return new WidgetAdapterFactory( this, appWidgetId, mode );
	}
}
