/*
 * Lets the user pick, from a dialog, which tag a widget follows. The list holds the saved
 * favorites sorted by name, with an ordered group of special tags inserted at the top. Choosing an
 * entry stores that tag for every widget id in the launching intent, asks WidgetService to update
 * those widgets and returns RESULT_OK. Cancelling returns RESULT_CANCELED.
 */
package com.solvarex.sportsrep.appwidget.v3;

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
	private ArrayList<Tag> m_tags;
	
	private static class TagsAdapter extends ArrayAdapter<Tag> {
		public TagsAdapter(Context context, ArrayList<Tag> tags) {
			super(context, android.R.layout.select_dialog_item, tags);
		}
		
		protected void populateView(int type, View view, Tag tag) {
			TextView text = (TextView) view;
			text.setText(tag.name);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] savedInstanceResults) {
		m_tags = Database.loadFavorites(this);
		Collections.sort(m_tags, Tag.ORDER_BY_NAME);
		
		// Each addTag call returns the next insertion index, so the special tags that get added
		// keep this call order ahead of the sorted favorites.
		int i = 0;
		i = addTag(-1015, i, m_tags);
		i = addTag(-1005, i, m_tags);
		i = addTag(-1000, i, m_tags);
		i = addTag(-1008, i, m_tags);	
		i = addTag(-1009, i, m_tags);
		i = addTag(-1001, i, m_tags);
		i = addTag(-1014, i, m_tags);
		addTag(-1003, i, m_tags);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_widget_config_title));
		builder.setAdapter(new TagsAdapter(this, m_tags), this);
		builder.setOnCancelListener(this);
		builder.create().show();
	}
	
	/**
	 * Ids -1015 and -1003 are always added; the others only when Database.isFakeFavorite accepts
	 * them. The matching entry is removed first so the tag does not appear twice.
	 */
	private int addTag(int tagId, int pos, ArrayList<Tag> tags) { 
		if (tagId == -1015 || tagId == -1003 || Database.isFakeFavorite(this, tagId)) {
			removeTag(tagId, tags);
			tags.add(pos++, Tag.makeTag(this, tagId, null, null));
		}
		return pos;
	}
	
	private void removeTag(int tagId, ArrayList<Tag> tags) { 
		// The tag to remove is built from API.getTagId(tagId), and List.remove drops only the
		// first entry equal to it.
		Tag tag = Tag.makeTag(this, API.getTagId(tagId), null, null);
		tags.remove(tag);
	}
	
	public void onClick(DialogInterface dialog, int which) {
		int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		int[] appWidgetIds = getIntent().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		// Hosts may send a single id; it is wrapped so the storage and update steps below handle
		// one code path.
		if (appWidgetIds == null) appWidgetIds = new int[]{ appWidgetId };
		
		Tag tag = m_tags.get(which);
		for (int id : appWidgetIds) {
			WidgetConfig.setTag(this, id, tag);
		}
		
		Intent intent = new Intent(this, WidgetService.class);
		intent.setAction(WidgetService.ACTION_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		startService(intent);
		
		// The result must carry the widget id for the host to accept the configuration.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

	public void onCancel(DialogInterface dialog) {
		setResult(RESULT_CANCELED);
		finish();
	}	
}
