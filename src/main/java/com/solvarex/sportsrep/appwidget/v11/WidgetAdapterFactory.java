/*
 * Supplies the rows of a list or stack widget's collection view. The constructor reads the
 * widget's configured tag and picks size defaults and row layouts for the mode. onDataSetChanged
 * rebuilds m_items from the network flow, falls back to the saved flow, pads it with a null
 * placeholder and saves it back. getViewAt maps each position to a view type, which indexes
 * m_resources, and populateViews fills that layout and attaches the click extras that
 * WidgetService reads. Failures are kept in m_error so the empty row can show them.
 */
package com.solvarex.sportsrep.appwidget.v11;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.ext.text.format.DateUtils;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.appwidget.NoSuchWidgetException;
import com.solvarex.sportsrep.appwidget.WidgetConfig;
import com.solvarex.sportsrep.appwidget.WidgetDatabase;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;

import java.util.ArrayList;

class WidgetAdapterFactory implements RemoteViewsService.RemoteViewsFactory {

	private Context m_context;
	private int m_appWidgetId;
	private int m_mode;
	private Tag m_tag;
	private int m_width;
	private int m_height;
	private int m_xcells;
	private int m_ycells;
	/**
	 * Row layouts indexed by view type: 0 is the empty row, 1 a news item and 2 the "more" row
	 * (list mode only), so getViewTypeCount is simply its length.
	 */
	private int[] m_resources;
	/**
	 * News rows for the view; a null entry marks a placeholder row rather than a news item.
	 */
	private ArrayList<News> m_items;
	/**
	 * Last failure from reading the tag or loading the flow; when set, the empty row shows its
	 * message instead of the no-news text.
	 */
	private Exception m_error;

	private static final float PERSPECTIVE_SHIFT_FACTOR_X = 0.1f;
	private static final float PERSPECTIVE_SHIFT_FACTOR_Y = 0.1f;
	private static final int FRAME_PADDING = 4;	// in dips


	public WidgetAdapterFactory(Context context, int appWidgetId, int mode) {
		m_context = context;
		m_appWidgetId = appWidgetId;

		// A failure here is kept rather than thrown so the factory is still built;
		// onDataSetChanged tries again while m_tag is null.
		try {
			m_tag = WidgetConfig.getTag( context, appWidgetId );
		}
		catch (Exception e) {
			Log.e( e );
			m_error = e;
		}
		m_items = new ArrayList<News>();

		// Any mode other than MODE_LIST is handled as stack. Width and height start from dimension
		// resources, and updateSize overrides them when the widget has stored sizes.
		if (mode == WidgetAdapter.MODE_LIST) {
			m_width = context.getResources().getDimensionPixelSize( R.dimen.widget_list_item_width );
			m_height = context.getResources().getDimensionPixelSize( R.dimen.widget_list_item_height );
			m_xcells = WidgetConfig.getInt( context, appWidgetId, "xcells", 4 );
			m_ycells = WidgetConfig.getInt( context, appWidgetId, "ycells", 2 );
			m_mode = WidgetAdapter.MODE_LIST;
			m_resources = new int[] {
					R.layout.widget_list_empty,
					R.layout.widget_list_item,
					R.layout.widget_list_more,
			};
		}
		else {
			m_width = context.getResources().getDimensionPixelSize( R.dimen.widget_stack_item_width );
			m_height = context.getResources().getDimensionPixelSize( R.dimen.widget_stack_item_height );
			m_xcells = WidgetConfig.getInt( context, appWidgetId, "xcells", 4 );
			m_ycells = WidgetConfig.getInt( context, appWidgetId, "ycells", 1 );
			m_mode = WidgetAdapter.MODE_STACK;
			m_resources = new int[] {
					R.layout.widget_stack_empty,
					R.layout.widget_stack_item,
			};
		}
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	public Context getContext() {
		return m_context;
	}

	public Resources getResources() {
		return m_context.getResources();
	}

	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public int getCount() {
		return m_items.size();
	}

	public News getItem(int position) {
		News item = null;
		try {
			item = m_items.get( position );
		}
		catch (IndexOutOfBoundsException e) {
			// Nothing to do
		}
		return item;
	}

	public ArrayList<News> getItems() {
		return m_items;
	}

	@Override
	public int getViewTypeCount() {
		return m_resources.length;
	}

	public int getItemViewType(int position) {
		News item = getItem( position );
		// Real items are type 1. A null at position 0 means the flow is empty (type 0), and a null
		// anywhere else is the trailing "more" row (type 2). Example: list mode with 3 news items
		// gives types 1,1,1,2, and an empty flow gives a single type 0.
		return item != null ? 1 : position == 0 ? 0 : 2;
	}

	@Override
	public long getItemId(int position) {
		News item = getItem( position );
		// Placeholder rows have no news id, so they report Long.MIN_VALUE.
		return item != null ? item.id : Long.MIN_VALUE;
	}

	public int getPosition(News item) {
		return m_items.indexOf( item );
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public RemoteViews getLoadingView() {
		RemoteViews rv = new RemoteViews(
				getContext().getPackageName(),
				m_mode == WidgetAdapter.MODE_LIST ? R.layout.widget_list_loading : R.layout.widget_stack_loading
			);
		return rv;
	}

	/**
	 * Rereads the stored widget size and cell counts before each row is built; a stored zero keeps
	 * the current value. In stack mode the image is shrunk by the perspective factors and by the
	 * frame padding on both sides. Example: width 400 px at density 2.0 gives round(400 × 0.9) − 2
	 * × 8 = 344.
	 */
	private void updateSize() {
		if (m_mode == WidgetAdapter.MODE_LIST) {
			int w = WidgetConfig.getInt( getContext(), m_appWidgetId, "width", 0 );
			if (w != 0) {
				m_width = w;
			}
		}
		else {
			int padding = (int) (FRAME_PADDING * getResources().getDisplayMetrics().density);
			int w = WidgetConfig.getInt( getContext(), m_appWidgetId, "width", 0 );
			if (w != 0) {
				m_width = Math.round( (float) w * (1 - PERSPECTIVE_SHIFT_FACTOR_X) ) - padding * 2;
			}
			int h = WidgetConfig.getInt( getContext(), m_appWidgetId, "height", 0 );
			if (h != 0) {
				m_height = Math.round( (float) h * (1 - PERSPECTIVE_SHIFT_FACTOR_Y) ) - padding * 2;
			}
		}

		int sx = WidgetConfig.getInt( getContext(), m_appWidgetId, "xcells", 0 );
		if (sx != 0) {
			m_xcells = sx;
		}

		int sy = WidgetConfig.getInt( getContext(), m_appWidgetId, "ycells", 0 );
		if (sy != 0) {
			m_ycells = sy;
		}
	}

	/**
	 * Asks the flow for the tag for as many items as the widget_size resource allows.
	 */
	private ArrayList<News> API_getFlow(Tag tag) throws Exception {
		int size = getResources().getInteger( R.integer.widget_size );
		return API.getFlow( getContext(), tag, 1, 0, size, false, "widget" );
	}

	@Override
	public void onDataSetChanged() {
		// Each refresh starts from an empty list; a successful fetch or database load below
		// replaces this list object.
		m_items.clear();

		if (m_tag == null) {
			try {
				m_error = null;
				m_tag = WidgetConfig.getTag( m_context, m_appWidgetId );
			}
			catch (Exception e) {
				Log.e( e );
				m_error = e;
			}
		}
		if (m_tag != null) {
			try {
				m_error = null;
				m_items = API_getFlow( m_tag );
			}
			catch (Exception e) {
				Log.e( e );

				// API call failed, attempt to load from database
				try {
					m_items = WidgetDatabase.loadFlow( getContext(), m_appWidgetId );
					// Drops one null so the placeholder stored with the saved flow is not doubled
					// when it is appended again below.
					m_items.remove( null );
				}
				catch (Exception e2) {
					Log.e( e2 );
					// The error is kept for the empty row only when both the network and the saved
					// copy fail; m_items is then still the cleared list.
					m_error = e;
				}
			}
		}
		// Add a trailing "null" element: shown as the empty view when the flow is empty,
		// or as the "more" item in List mode
		if (m_items.size() == 0 || m_mode == WidgetAdapter.MODE_LIST) {
			m_items.add( null );
		}

		// Save flow to database even from offline mode (m_error != null)
		try {
			// The copy is saved with its placeholder included, which is why the database load
			// above removes one null.
			ArrayList<News> items = new ArrayList<News>( m_items );
			if (m_tag != null) {
				WidgetDatabase.saveFlow( getContext(), m_appWidgetId, items );
			}
		}
		catch (Exception e) {
			Log.e( e );
		}
	}

	private String getErrorMessage(Exception e) {
		String reason = Log.getThrowableString( e );
		// The retry hint is added for every error except NoSuchWidgetException.
		if (! (m_error instanceof NoSuchWidgetException)) {
			reason += ".\n" + getResources().getString( R.string.widget_retry );
		}
		return reason;
	}

	/**
	 * v is the view type from getItemViewType, and item is null for types 0 and 2.
	 */
	private void populateViews(int v, RemoteViews rv, int position, News item) {
		// Sets views for empty
		if (v == 0) {
			if (m_error != null) {
				rv.setTextViewText( R.id.no_news, getErrorMessage( m_error ) );
			}
			else {
				rv.setTextViewText( R.id.no_news, getResources().getString( R.string.no_news ) );
			}
		}

		// Sets views for item
		if (v == 1) {
			rv.setImageViewBitmap( R.id.icon, API.getProviderIcon( getContext(), item, 16 ) );
			rv.setTextViewText( R.id.provider, item.provName );
			rv.setTextViewText( R.id.title, item.title );
			rv.setTextViewText( R.id.date, DateUtils.formatDateTime( getContext(), item.pubDate ) );

			if (m_mode == WidgetAdapter.MODE_STACK) {
				// Stack titles scale with widget height. More than one cell row gives 24 sp text
				// and (ycells − 1) × 2 + 1 lines, so 3 cells give 5 lines. A single row gives 16
				// sp and 2 lines.
				rv.setFloat( R.id.title, "setTextSize", m_ycells > 1 ? 24.0f : 16.0f );
				rv.setInt( R.id.title, "setMaxLines", m_ycells > 1 ? ((m_ycells - 1) * 2) + 1 : 2 );
			}

			if (item != null && item.medias.size() > 0) {
				// The first media image is fetched scaled to the size that updateSize computed.
				Bitmap bmp = API.getImage( getContext(), item.medias.get( 0 ).url, m_width, m_height, 10 );
				rv.setImageViewBitmap( R.id.img, bmp );
			}
			else {
				rv.setImageViewResource( R.id.img, R.drawable.default_image_big );
			}

			if (m_mode == WidgetAdapter.MODE_STACK) {
				rv.setViewVisibility( R.id.play, item.isVideo() ? View.VISIBLE : View.GONE );
			}
		}

		// Every row, placeholders included, gets fill-in extras. These are merged into the click
		// template set by WidgetService, and onItemClick uses them to tell empty, item and "more"
		// rows apart.
		Intent fillIntent = new Intent();
		fillIntent.putExtra( WidgetService.EXTRA_ITEM_TYPE, v );
		fillIntent.putExtra( WidgetService.EXTRA_ITEM_POSITION, position );
		fillIntent.putExtra( WidgetService.EXTRA_ITEM_ID, getItemId( position ) );
		rv.setOnClickFillInIntent( R.id.item, fillIntent );
	}

	@Override
	public RemoteViews getViewAt(int position) {
		// Positions past the end of the list get no view.
		if (position >= getCount()) {
			return null;
		}

		// The size is refreshed for each row so that a resized widget gets images at its current
		// size.
		updateSize();

		int v = getItemViewType( position );
		RemoteViews rv = new RemoteViews( getContext().getPackageName(), m_resources[v] );
		populateViews( v, rv, position, getItem( position ) );
		return rv;
	}

}
