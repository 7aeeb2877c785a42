/*
 * Presents a share chooser for a news item. ShareProvider lists activities for a plain-text
 * ACTION_SEND intent, and these are sorted by display name and shown in a dialog. Tapping one
 * passes the intent and the chosen ResolveInfo to the provider, which starts it. The activity
 * finishes when there are no targets or when the dialog is dismissed, so it exists only while the
 * chooser is shown.
 */
package com.solvarex.sportsrep;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.ext.widget.DialogAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.social.ShareProvider;
import com.solvarex.sportsrep.stats.Stats;

import java.util.ArrayList;
import java.util.Collections;

public class ShareActivity extends BaseActivity
{
	private ShareProvider	m_provider;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] data)
	{
		// With no extra data the provider receives null instead of a News item.
		News news = data.length > 0 ? (News) data[0] : null;

		m_provider = new ShareProvider(this);
		m_provider.setData(news);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		createChooser(intent, getString(R.string.dialog_share_title));
	}

	@Override
	protected void onResume(boolean fromPause)
	{
		super.onResume(fromPause);

		Stats.onOpenDialog("share", true);
	}

	private void createChooser(final Intent intent, String title)
	{
		// Cache as finals
		final ArrayList<ResolveInfo> results = m_provider.queryIntentActivities(intent);
		// Without any target there is nothing to show, so a toast is made and the screen closes.
		if (results.size() == 0)
		{
			makeToast("No application found for this action.");
			finish();
		}
		else
		{
			// Sorting happens before the adapter is built, so each dialog index `which` points to
			// the same entry in results.
			Collections.sort(results, new ResolveInfo.DisplayNameComparator(getPackageManager()));

			AlertDialog dlg = new AlertDialog.Builder(this)
					.setTitle(title)
					.setAdapter(new ActivityAdapter(this, results), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							ResolveInfo info = results.get(which);
							m_provider.startActivity(ShareActivity.this, intent, info);
						}
					})
					.create();
			{
				// Any dismissal, whether by back or after picking a target, finishes the activity.
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						finish();
					}
				});
			}
			showDialog(dlg);
		}
	}

	private class ActivityAdapter extends DialogAdapter<ResolveInfo>
	{
		public ActivityAdapter(Context context, ArrayList<ResolveInfo> objects)
		{
			super(context, R.layout.activity_item, objects);
		}

		@Override
		protected void populateView(int position, View view, ResolveInfo info)
		{
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			// Each row loads its icon and label from the package manager when it is populated.
			icon.setImageDrawable(info.loadIcon(getPackageManager()));

			TextView label = (TextView) view.findViewById(R.id.label);
			label.setText(info.loadLabel(getPackageManager()));
		}
	}
}
