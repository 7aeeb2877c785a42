/*
 * Shows a dialog of tags for a widget being added or reconfigured. It then stores the chosen tag
 * for each target widget and asks WidgetService to redraw them. The list is the user's favorites
 * sorted by name, with a fixed group of built-in tags moved to the top in a set order. Subclasses
 * fix the display mode that is passed to the service.
 */
package com.solvarex.sportsrep.appwidget.v11;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.ext.app.Activity;
import android.ext.widget.ArrayAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.appwidget.WidgetConfig;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.db.Database;

import java.util.ArrayList;
import java.util.Collections;

public class WidgetConfigurator extends Activity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

	/**
	 * Dialog rows in display order; onClick reads it by the index of the chosen row.
	 */
	private ArrayList<Tag> m_tags;
	private int m_mode;

	public WidgetConfigurator(int mode) {
		m_mode = mode;
	}

	@Override
	protected void onCreate(Bundle state, Object[] args) {
		m_tags = Database.loadFavorites( this );
		Collections.sort( m_tags, Tag.ORDER_BY_NAME );

		// index is where the next built-in tag is inserted, so the tags that are added appear in
		// the order of these calls; a skipped tag leaves index unchanged.
		int index = 0;
		index = addTag( -1015, index, m_tags );
		index = addTag( -1005, index, m_tags );
		index = addTag( -1000, index, m_tags );
		index = addTag( -1008, index, m_tags );
		index = addTag( -1009, index, m_tags );
		index = addTag( -1001, index, m_tags );
		index = addTag( -1014, index, m_tags );
		addTag( -1003, index, m_tags );

		new AlertDialog.Builder( this )
			.setTitle( getString( R.string.dialog_widget_config_title ) )
			.setAdapter( new TagsAdapter( this, m_tags ), this )
			.setOnCancelListener( this )
			.create()
			.show();
	}

	/**
	 * Two ids are always inserted, and the others only when Database.isFakeFavorite reports them.
	 * Any existing copy is removed first so the tag appears once. Returns the next insertion slot.
	 */
	private int addTag(int tagId, int index, ArrayList<Tag> tags) {
		if (tagId == -1015 || tagId == -1003 ||	// always add
				Database.isFakeFavorite( this, tagId )) {
			removeTag( tagId, tags );
			tags.add( index, Tag.makeTag( this, tagId, null, null ) );
			return index + 1;
		}
		return index;
	}

	private void removeTag(int tagId, ArrayList<Tag> tags) {
		Tag tag = Tag.makeTag( this, API.getTagId( tagId ), null, null );
		tags.remove( tag );
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		int appWidgetId = getIntent().getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, 0 );
		// A reconfigure may carry several ids; otherwise only the single widget id is configured.
		int[] appWidgetIds = getIntent().getIntArrayExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS );
		if (appWidgetIds == null) {
			appWidgetIds = new int[] { appWidgetId };
		}

		Tag tag = m_tags.get( which );
		for (int _appWidgetId: appWidgetIds) {
			WidgetConfig.setTag( this, _appWidgetId, tag );
		}

		Intent updaterIntent = new Intent( this, WidgetService.class );
		updaterIntent.setAction( WidgetService.ACTION_UPDATE );
		updaterIntent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds );
		updaterIntent.putExtra( WidgetService.EXTRA_MODE, m_mode );
		startService( updaterIntent );

		// The result carries the single widget id, as the host expects from a widget configuration
		// activity.
		Intent resultValue = new Intent();
		resultValue.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
		setResult( RESULT_OK, resultValue );
		finish();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Returning RESULT_CANCELED tells the host not to place a widget that is being added.
		setResult( RESULT_CANCELED );
		finish();
	}

	private static class TagsAdapter extends ArrayAdapter<Tag> {

		public TagsAdapter(Context context, ArrayList<Tag> tags) {
			super( context, android.R.layout.select_dialog_item, tags );
		}

		@Override
		protected void populateView(int position, View v, Tag tag) {
			TextView tv = (TextView) v;
			tv.setText( tag.name );
		}

	}
}
