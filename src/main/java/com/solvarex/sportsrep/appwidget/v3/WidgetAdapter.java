/*
 * Builds the RemoteViews for one news widget from a list of News items, an optional Tag and an
 * optional error. The constructor sizes images and text from per-widget WidgetConfig values, with
 * resource defaults. Callers set data with onDataSetChanged or onError, then call getViewAt. Any
 * position without an item yields the empty view, which shows either the error or a "no news"
 * message. Missing images and every click are handed to WidgetService through intents that carry
 * the widget id.
 */
package com.solvarex.sportsrep.appwidget.v3;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.ext.content.IntentUtils;
import android.ext.graphics.BitmapFactory;
import android.ext.text.format.DateUtils;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.appwidget.NoSuchWidgetException;
import com.solvarex.sportsrep.appwidget.WidgetConfig;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;

import java.util.ArrayList;

public class WidgetAdapter {
	private Context m_context;
	private int m_appWidgetId;
	private Tag m_tag;
	private ArrayList<News> m_items;
	private int m_width;
	private int m_height;
	private int m_xcells;
	private int m_ycells;
	private Exception m_error;
	
	public WidgetAdapter(Context context, int appWidgetId, Tag tag) {
		m_context = context;
		m_appWidgetId = appWidgetId;
		m_tag = tag;
		m_items = new ArrayList<News>();
		// Resource dimensions are only defaults; a stored nonzero "width" or "height" replaces
		// them, and a stored 0 keeps the resource value.
		m_width = context.getResources().getDimensionPixelSize(R.dimen.widget_item_width);
		m_height = context.getResources().getDimensionPixelSize(R.dimen.widget_item_height);
		int width = WidgetConfig.getInt(context, appWidgetId, "width", 0);
		if (width != 0) m_width = width;
		int height = WidgetConfig.getInt(context, appWidgetId, "height", 0);
		if (height != 0) m_height = height;
		// Without stored cell counts the widget is treated as 4 cells wide and 1 row tall, which
		// selects the compact title style in populateViews.
		m_xcells = WidgetConfig.getInt(context, appWidgetId, "xcells", 4);
		m_ycells = WidgetConfig.getInt(context, appWidgetId, "ycells", 1);
	}
	
	public Context getContext() {
		return m_context;
	}
	
	public Resources getResources() {
		return m_context.getResources();
	}
	
	public boolean isEmpty() {
		return (getCount() == 0);
	}
	
	public int getCount() {
		return m_items.size();
	}
	
	/**
	 * Any out-of-range position, including -1, yields null instead of throwing; getViewAt relies
	 * on this to show the empty view.
	 */
	public News getItem(int position) {
		News item = null;
		try {
			item = m_items.get(position);
		} catch (IndexOutOfBoundsException e) { }
		return item;
	}
	
	public ArrayList<News> getItems() {
		return m_items;
	}

	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * Type 0 is a news item and type 1 is the empty or error view; populateViews switches its
	 * visible layout on this value.
	 */
	public int getItemViewType(int position) {
		News item = getItem(position);
		return (item != null ? 0 : 1);
	}
	
	public long getItemId(int position) {
		News item = getItem(position);
		return (item != null ? item.id : Long.MIN_VALUE);
	}
	
	public int getPosition(News item) {
		return m_items.indexOf(item);
	}
	
	public boolean hasStableIds() {
		return false;
	}
	
	public RemoteViews getLoadingView() {
		return new RemoteViews(getContext().getPackageName(), R.layout.widget_loading);
	}
	
	public void onDataSetChanged(ArrayList<News> items) {
		m_items = items;
	}
	
	public void onError(Exception error) {
		m_error = error;
	}
	
	/**
	 * A null url shows the default image. If decoding gives no bitmap, a placeholder is shown and
	 * WidgetService is asked to download the url; once the bitmap decodes, the service redraws the
	 * widget.
	 */
	private void setImageBitmap(RemoteViews views, int viewId, String url) {
		if (url == null) {
			views.setImageViewResource(viewId, R.drawable.default_image_big);
		} else {
			Bitmap bmp = BitmapFactory.decodeUrl(getContext(), url, false, true);
			if (bmp != null) {
				views.setImageViewBitmap(viewId, bmp);
			} else {
				views.setImageViewResource(viewId, R.drawable.dim_background_inverse);
				Intent intent = new Intent(getContext(), WidgetService.class);
				intent.setAction(WidgetService.ACTION_DOWNLOAD);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_appWidgetId);
				intent.putExtra(WidgetService.EXTRA_URL, url);
				getContext().startService(intent);
			}
		}
	}
	
	private void setOnClickListener(RemoteViews views, int viewId) {
		Intent intent = new Intent(getContext(), WidgetService.class);
		intent.setAction(WidgetService.ACTION_CLICK);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_appWidgetId);
		intent.putExtra(WidgetService.EXTRA_VIEW_ID, viewId);
		// The data URI is built from the intent's own content, so intents that differ only in view
		// id stop comparing equal under filterEquals. All three buttons share the request code
		// appWidgetId, so without this FLAG_UPDATE_CURRENT would reuse one PendingIntent and every
		// button would report the same view id.
		intent.setData(Uri.parse(IntentUtils.toUri(intent))); // filterEquals
		PendingIntent pi = PendingIntent.getService(getContext(), m_appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(viewId, pi);
	}
	
	private void populateViews(int type, RemoteViews views, int position, News item) {
		// The tag is null for the loading-only adapter and when the error path could not read the
		// tag; the header then shows the error title.
		if (m_tag != null) {
			views.setTextViewText(R.id.tag, m_tag.name);
		} else {
			views.setTextViewText(R.id.tag, getResources().getString(R.string.dialog_error_title));
		}
		
		views.setViewVisibility(R.id.content, type == 0 ? View.VISIBLE : View.GONE);
		views.setViewVisibility(R.id.no_news, type == 1 ? View.VISIBLE : View.GONE);
		// The empty view is clickable so WidgetService can either reopen configuration or retry
		// the update.
		if (type != 0) {
			if (m_error != null) {
				views.setTextViewText(R.id.no_news, getErrorMessage(m_error));
			} else {
				views.setTextViewText(R.id.no_news, getResources().getString(R.string.no_news));
			}
			setOnClickListener(views, R.id.no_news);
		} else {
			views.setImageViewBitmap(R.id.icon, API.getProviderIcon(getContext(), item, 16));
			views.setTextViewText(R.id.provider, item.provName);
			views.setTextViewText(R.id.title, item.title);
			views.setTextViewText(R.id.date, DateUtils.formatDateTime(getContext(), item.pubDate));
			// Taller widgets get larger titles with more lines: ycells 3 gives (3-1)*2+1 = 5
			// lines, while ycells 1 gives a single line.
			views.setFloat(R.id.title, "setTextSize", (m_ycells > 1 ? 24 : 16));
			views.setInt(R.id.title, "setMaxLines", (m_ycells > 1 ? (m_ycells - 1) * 2 + 1 : 1));
	
			if (item.medias.size() > 0) {
				// Only the first media entry is used, scaled to the widget's stored or default
				// pixel size.
				String url = API.getImageUrl(getContext(), item.medias.get(0).url, m_width, m_height, 2);
				setImageBitmap(views, R.id.img, url);
			} else {
				setImageBitmap(views, R.id.img, null);
			}
			
			// The play marker is hidden on one-row widgets even for video items.
			if (m_ycells > 1) {
				views.setViewVisibility(R.id.play, (item.isVideo() ? View.VISIBLE : View.GONE));
			} else {
				views.setViewVisibility(R.id.play, View.GONE);
			}
			
			views.setViewVisibility(R.id.left, View.VISIBLE);
			// The arrows stay visible but are disabled at the ends: with 5 items, position 0
			// disables left and position 4 disables right.
			views.setBoolean(R.id.left, "setEnabled", (position > 0));
			views.setViewVisibility(R.id.right, View.VISIBLE);
			views.setBoolean(R.id.right, "setEnabled", (position < getCount() - 1));
			
			setOnClickListener(views, R.id.left);
			setOnClickListener(views, R.id.content);
			setOnClickListener(views, R.id.right);
		}
	}
	
	public RemoteViews getViewAt(int position) {
		int type = getItemViewType(position);
		RemoteViews views = new RemoteViews(getContext().getPackageName(), R.layout.widget);
		populateViews(type, views, position, getItem(position));
		return views;
	}
	
	/**
	 * The retry hint is added for every stored error except NoSuchWidgetException.
	 */
	private String getErrorMessage(Exception error) {
		String text = Log.getThrowableString(error);
		if (!(m_error instanceof NoSuchWidgetException)) {
			text += ".\n" + getResources().getString(R.string.widget_retry);
		}
		return text;
	}
}
