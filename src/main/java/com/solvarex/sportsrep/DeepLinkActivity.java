/*
 * Acts as a trampoline for app-scheme links. It reads region, tag, article and source from the
 * URI's query, rejects links for another region, and fetches the article if one is named. It then
 * builds the target intent with makeIntent and launches it through startActivity, which goes
 * straight to the target or routes through SplashActivity depending on how long the app has been
 * idle. getUri builds links in the same query format, and the activity finishes once the dispatch
 * is done.
 */
package com.solvarex.sportsrep;

import android.content.Context;
import android.content.Intent;
import android.ext.app.Activity;
import android.ext.content.IntentUtils;
import android.ext.net.HttpUtils;
import android.ext.os.AsyncTask;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.stats.Stats;

import java.util.ArrayList;

// Base Activity for deep linking
public class DeepLinkActivity extends Activity {

	@Override
	@SuppressWarnings("unused")
	protected void onCreate(Bundle state, Object[] args) {
		// The progress layout stays visible while the article loads; there is no other UI.
		setContentView(R.layout.progress);

		startActivityFor(getIntent().getData());
	}

	public boolean isDialog() {
		return false;
	}

	@SuppressWarnings("deprecation")
	private void startActivityFor(Uri uri) {
		// A missing regionid reads as 0, which fails the check unless the current region id is
		// also 0.
		int regionId = HttpUtils.getQueryParameter(uri, "regionid", 0);

		if (regionId != API.getRegionId()) {
			showErrorMessage(getString(R.string.invalid_region), true);
			return;
		}

		// Defaults when a parameter is missing: tag -1000, no tag name, article 0 (meaning no
		// article) and source "browser".
		final int tagId = HttpUtils.getQueryParameter(uri, "tagid", -1000);
		final String tagName = HttpUtils.getQueryParameter(uri, "tagname", null);
		final Tag tag = Tag.makeTag(this, tagId, tagName, null);

		final int newsId = HttpUtils.getQueryParameter(uri, "articleid", 0);

		final String source = HttpUtils.getQueryParameter(uri, "source", "browser");

		new AsyncTask<News>(this) {

			@Override
			protected void onPreExecute() {
				findViewById(R.id.progress).setVisibility(View.VISIBLE);
			}

			@Override
			protected void doInBackground() throws Exception {
				// With articleid 0 no request is made; publishing null makes onProgressUpdate open
				// the flow for the tag instead.
				if (newsId != 0) {
					News news = API.getNews(DeepLinkActivity.this, tag, newsId, source);

					publishProgress(news);
				} else {
					publishProgress((News) null);
				}
			}

			@Override
			protected void onProgressUpdate(News news) {
				Intent myIntent;

				if (news != null) {
					ArrayList<News> flow = new ArrayList<>();
					flow.add(news);

					// The single article becomes a one-element list at index 0; scroll -1 means no
					// "arg4" extra is added.
					myIntent = makeIntent(DeepLinkActivity.this, tag, flow, 0, -1);

					startActivity(DeepLinkActivity.this, myIntent, source);
				} else {
					myIntent = makeIntent(DeepLinkActivity.this, tag, null, -1, -1);

					startActivity(DeepLinkActivity.this, myIntent, source);
				}
			}

			@Override
			protected void onPostExecute() {
				// Finishing after the dispatch removes this progress screen from the back stack.
				finish();
			}

		}.execute();
	}

	/**
	 * Chooses the target by content: a flow screen when news is null, otherwise gallery, video or
	 * article screens by tag type. Each branch sets the intent's own URI form as its data, giving
	 * intents that differ only in extras distinct data, because Intent.filterEquals ignores
	 * extras.
	 */
	public static Intent makeIntent(Context context, Tag tag, ArrayList<News> news, int index, int scroll) {
		Intent myIntent;

		if (news != null) {
			if (tag.isGallery()) {
				myIntent = new Intent(context, GalleryActivity.class);
				myIntent.putExtra("arg0", tag);
				myIntent.putExtra("arg1", news);
				myIntent.putExtra("arg2", index);

				// use the intent itself as its data URI
				myIntent.setData(Uri.parse(IntentUtils.toUri(myIntent)));
			} else if (tag.isVideos()) {
				myIntent = new Intent(context, VideoActivity.class);
				myIntent.putExtra("arg0", tag);
				myIntent.putExtra("arg1", 1);
				// index must be a valid position in news; -1 here would throw.
				myIntent.putExtra("arg2", news.get(index));

				// use the intent itself as its data URI
				myIntent.setData(Uri.parse(IntentUtils.toUri(myIntent)));
			} else {
				// Tablets open the article inside FlowActivity, handsets open NewsActivity.
				Class<?> clazz = Config.isTablet(context) ? FlowActivity.class : NewsActivity.class;
				myIntent = new Intent(context, clazz);
				myIntent.putExtra("arg0", tag);
				// Tag -1006 gets 2 in "arg1", every other tag gets 1.
				myIntent.putExtra("arg1", tag.id == -1006 ? 2 : 1);
				// With index -1 the list is replaced by the string "NULL" and "arg3" is -1;
				// otherwise, for example, index 3 passes the list and 3.
				myIntent.putExtra("arg2", index == -1 ? "NULL" : news);
				myIntent.putExtra("arg3", index == -1 ? -1 : index);
				if (scroll != -1)
					myIntent.putExtra("arg4", scroll);

				// use the intent itself as its data URI
				myIntent.setData(Uri.parse(IntentUtils.toUri(myIntent)));
			}
		} else {
			myIntent = new Intent(context, FlowActivity.class);
			myIntent.putExtra("arg0", tag);
			myIntent.putExtra("arg1", tag.id == -1006 ? 2 : 1);

			// use the intent itself as its data URI
			myIntent.setData(Uri.parse(IntentUtils.toUri(myIntent)));
		}

		return myIntent;
	}

	/**
	 * Launches directly if an activity is open or the app has been idle under 20 minutes
	 * (1,200,000 ms); otherwise it opens SplashActivity carrying the target intent.
	 */
	public static void startActivity(Context context, Intent intent, String source) {

		boolean running = Stats.getActivityCount() > 0;
		long idle = Stats.getIdleTime();
		int timeout = 20 * 60 * 1000; // 20 minutes

		if (running || idle < timeout) {
			// spawn activity directly
			Stats.onOpenSession(context, System.currentTimeMillis(), source);

			SplashActivity.startServices(context);

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			{
				// clear the task
				if (!running)
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}

			context.startActivity(intent);
		} else {
			// spawn Splash first
			Intent myIntent = new Intent(context, SplashActivity.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// The target intent and source travel as extras, and the data URI is copied so that
			// the splash intent stays distinct in the same way makeIntent's intents are.
			myIntent.putExtra("intent", intent);
			myIntent.putExtra("source", source);

			// keep uri
			myIntent.setData(intent.getData());

			context.startActivity(myIntent);
		}
	}

	/**
	 * Produces a link that startActivityFor parses back: host "news" or "flow", the current
	 * region, articleid 0 when news is null, and a URI-encoded tag name.
	 */
	public static Uri getUri(Context context, Tag tag, News news, String source) {
		String scheme = context.getString(R.string.app_scheme);
		return Uri.parse(scheme + "://" + (news != null ? "news" : "flow") + "?regionid=" + API.getRegionId() + "&articleid=" + (news != null ? news.id : 0) + "&tagid=" + tag.id + "&tagname=" + Uri.encode(tag.name) + "&source=" + source);
	}

}
