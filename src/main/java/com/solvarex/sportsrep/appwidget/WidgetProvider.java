package com.solvarex.sportsrep.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

/**
 * Turns the framework callbacks into onUpdate, onResize and onDelete, and keeps each widget's
 * size (pixels and home-screen cells) in WidgetConfig under "width", "height", "xcells" and
 * "ycells".
 */
public abstract class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (Build.VERSION.SDK_INT >= 16) {
			for (int appWidgetId : appWidgetIds) {
				saveSize(context, appWidgetId, appWidgetManager.getAppWidgetOptions(appWidgetId));
			}
		}
		onUpdate(context, appWidgetIds);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		saveSize(context, appWidgetId, newOptions);
		onResize(context, appWidgetId);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		onDelete(context, appWidgetIds);
	}

	protected abstract void onUpdate(Context context, int[] appWidgetIds);

	protected abstract void onResize(Context context, int appWidgetId);

	protected abstract void onDelete(Context context, int[] appWidgetIds);

	/**
	 * The launcher gives sizes in dp: the width in portrait is the minimum, the height the
	 * maximum. A widget of n cells is 70 * n - 30 dp.
	 */
	private static void saveSize(Context context, int appWidgetId, Bundle options) {
		if (options == null) return;
		int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		if (width <= 0 || height <= 0) return;

		float density = context.getResources().getDisplayMetrics().density;
		WidgetConfig.putInt(context, appWidgetId, "width", Math.round(width * density));
		WidgetConfig.putInt(context, appWidgetId, "height", Math.round(height * density));
		WidgetConfig.putInt(context, appWidgetId, "xcells", Math.max(1, (width + 30) / 70));
		WidgetConfig.putInt(context, appWidgetId, "ycells", Math.max(1, (height + 30) / 70));
	}
}
