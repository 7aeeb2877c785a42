/*
 * Resolves a feed address received as the intent's data URI into a tag, then forwards to the
 * deep-link screen for that tag. The lookup runs in an AsyncTask while a progress layout is shown.
 * The activity finishes itself once the task completes.
 */
package com.solvarex.sportsrep.social;

import android.content.Intent;
import android.ext.app.Activity;
import android.ext.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.solvarex.sportsrep.DeepLinkActivity;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Tag;

import java.util.ArrayList;

public class RSSReader extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] cfg) {
		setContentView(R.layout.progress);

		// The whole URI string is used as the search text. No parsing or validation happens here.
		String feed = getIntent().getData().toString();
		startActivityFor(feed);
	}

	public boolean isDialog() {
		return false;
	}

	private void startActivityFor(String feed) {
		new AsyncTask<Tag>(RSSReader.this) {
			@Override
			protected void onPreExecute() {
				RSSReader.this.findViewById(R.id.progress).setVisibility(View.VISIBLE);
			}

			@Override
			protected void doInBackground() throws Exception {
				// Asks for one result. An empty list is turned into an exception, so
				// onProgressUpdate only ever receives a real tag.
				ArrayList<Tag> tags = API.searchTags(RSSReader.this, feed, 1, false, true);
				if (tags.size() == 0) {
					throw new Exception(feed + " is not a valid RSS feed");
				}
				publishProgress(tags.get(0));
			}

			@Override
			protected void onProgressUpdate(Tag tag) {
				// Both -1 arguments and the null are passed through unchanged to
				// DeepLinkActivity.makeIntent.
				Intent i = DeepLinkActivity.makeIntent(RSSReader.this, tag, null, -1, -1);
				DeepLinkActivity.startActivity(RSSReader.this, i, "rss");
			}

			@Override
			protected void onPostExecute() {
				RSSReader.this.finish();
			}
		}.execute();
	}
}
