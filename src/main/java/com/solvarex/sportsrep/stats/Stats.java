/*
 * Fans each app lifecycle event and user action out to several analytics back ends from one static
 * entry point, so callers report an event once. Most methods forward to StatsV1, StatsV2, StatsV3
 * and StatsDE in that order, sometimes reshaping arguments or picking a different V3 handler per
 * case. Adjust, Facebook and Helpshift calls are each wrapped in a catch of Throwable that only
 * logs the message, so a failing SDK does not stop the calls after it. The class also counts
 * started activities across the app to record when the app came to the foreground and when it last
 * left it. It also fires per-article tracker URLs on a background task.
 */
package com.solvarex.sportsrep.stats;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.ext.net.HttpClient;
import android.ext.os.SimpleAsyncTask;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.ReferrerReceiver;
import com.facebook.android.helpers.FbClient;
import com.solvarex.sportsrep.HelpActivity;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Advert;
import com.solvarex.sportsrep.cms.Link;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Provider;
import com.solvarex.sportsrep.cms.Region;
import com.solvarex.sportsrep.cms.Tag;

import java.util.ArrayList;

public final class Stats {

	// Names of the fake tags, indexed by -id - 1000
	private static final String NAMES[] = new String[] {
			"All News",
			"All my topics",
			"Saved articles",
			"Breaking News",
			null,
			"Top Stories",
			"Moods",
			null,
			"Photos",
			"Videos",
			null,
			"Facebook",
			"Twitter",
			"LinkedIn",
			"One Feed",
			"My news digest",
			"Recommended for you",
	};

	/**
	 * Twenty minutes in milliseconds (20 × 60 × 1000 = 1,200,000); it is not read within this
	 * class.
	 */
	public static final int SESSION_TIMEOUT = 20 * 60 * 1000;

	/**
	 * Number of activities started but not yet stopped, across the whole app; onStartActivity and
	 * onStopActivity keep it and getActivityCount exposes it.
	 */
	private static int m_count = 0;
	/**
	 * Epoch milliseconds at which the count last rose from 0 to 1, that is, when the app came to
	 * the foreground.
	 */
	private static long m_startTime = 0;
	/**
	 * Time at which the count last fell to 0; it stays 0 until every started activity has stopped
	 * at least once.
	 */
	private static long m_stopTime = 0;

	private Stats() {
		
	}
	
	public static int getActivityCount() {
		return m_count;
	}
	
	/**
	 * Milliseconds since the app last had no started activity. Before any such stop, m_stopTime is
	 * 0, so the result is the full current epoch time and callers see a very large idle time.
	 */
	public static long getIdleTime() {
		return System.currentTimeMillis() - m_stopTime;
	}
	
	/**
	 * API is initialized before anything else here, and StatsDE later reads the region through
	 * API. A Helpshift failure is logged and swallowed, so StatsV3 still initializes.
	 */
	public static void onCreateApplication(Application context) {
		
		API.initialize(context);
		
		// Initialize Helpshift
		try {
			HelpActivity.initialize(context);
		}
		catch(Throwable exception) {
			Log.e("Helpshift", "" + exception.getMessage());
		}
		
		StatsV3.onCreateApplication(context);
	}
	
	public static void onTerminateApplication(Application context) {
		StatsV3.onTerminateApplication(context);
	}
	
	/**
	 * Activity creation is routed to the V3 resume handler; no other back end hears of it.
	 */
	public static void onCreateActivity(Activity context) {
		StatsV3.onResumeActivity(context);
	}

	public static void onDestroyActivity(Activity context) {
	}

	/**
	 * The counter and start time are updated before forwarding, so code reading getActivityCount
	 * during the forwarded calls sees the new count. Example: with no activity started, the first
	 * start sets m_startTime to now and the count to 1; a second start while the first runs only
	 * raises the count to 2.
	 */
	public static void onStartActivity(Activity context) {
		long now = System.currentTimeMillis();
		if (m_count == 0) {
			m_startTime = now;
		}
		m_count++;
		
		StatsV1.onStartActivity(context);
		StatsV2.onStartActivity(context);
		StatsV3.onStartActivity(context);
		StatsDE.onStartActivity(context);
	}

	/**
	 * Mirrors onStartActivity: the stop time is recorded only when the last started activity
	 * stops. For example, counts 2 → 1 leave m_stopTime unchanged, and 1 → 0 sets it to now.
	 */
	public static void onStopActivity(Activity context) {
		long now = System.currentTimeMillis();
		m_count--;
		if (m_count == 0) {
			m_stopTime = now;
		}
		
		StatsV1.onStopActivity(context);
		StatsV2.onStopActivity(context);
		StatsV3.onStopActivity(context);
		StatsDE.onStopActivity(context);
	}

	public static void onPauseActivity(Activity context) {
		StatsV3.onPauseActivity(context);
		
		// Adjust
		try {
			// Adjust is told after StatsV3, and any Throwable it raises is logged under the Adjust
			// tag and dropped.
			Adjust.onPause();
		}
		catch(Throwable exception) {
			Log.e("Adjust", "" + exception.getMessage());
		}
	}

	public static void onResumeActivity(Activity context) {
		StatsV3.onResumeActivity(context);
		
		// Adjust
		try {
			Adjust.onResume(context);
		}
		catch(Throwable exception) {
			Log.e("Adjust", "" + exception.getMessage());
		}
	}

	/**
	 * Only StatsV3 receives the session time. StatsDE receives neither the time nor the origin
	 * state and uses the call to start an INFOnline session when it is active.
	 */
	public static void onOpenSession(Context context, long time, String fromState) {
		StatsV1.onOpenSession(context, fromState);
		StatsV2.onOpenSession(context, fromState);
		StatsV3.onOpenSession(context, time, fromState);
		StatsDE.onOpenSession(context);
	}

	public static void onCloseSession() {
		StatsV1.onCloseSession();
		StatsV2.onCloseSession();
		StatsV3.onCloseSession();
		StatsDE.onCloseSession();
	}
	
	public static void onInstall(Context context) {
		StatsV1.onInstall(context);
		
		// Facebook
		try	{
			// The app identifier for FbClient is read from API under the "facebook" key; a failure
			// while building the client or publishing is logged and ignored.
			FbClient facebook = new FbClient(API.getString("facebook"));
			facebook.publishInstall(context);
		}
		catch(Throwable exception) {
			Log.e("Facebook", "" + exception.getMessage());
		}
		
	}

	public static void onTracker(Context context, Intent intent) {
		// Adjust
		try {
			// A fresh Adjust ReferrerReceiver is handed the incoming intent directly, so a
			// broadcast received elsewhere in the app reaches Adjust.
			BroadcastReceiver receiver = new ReferrerReceiver();
			receiver.onReceive(context, intent);
		}
		catch(Throwable exception) {
			Log.e("Adjust", "" + exception.getMessage());
		}
	}
	
	public static void onOpenSplash() {
		StatsV2.onOpenSplash();
	}
	
	public static void onOpenHome() {
		StatsV1.onOpenHome();
		StatsV2.onOpenHome();
		StatsV3.onOpenHome();
		StatsDE.onOpenHome();
	}
		
	public static void onOpenFlow(Tag tag, int count, boolean forwardTag) {
		StatsV1.onOpenFlow(tag, count);
		StatsV2.onOpenFlow(tag, count, forwardTag);
		StatsV3.onOpenFlow(tag, count);
		StatsDE.onOpenFlow();
	}

	/**
	 * Only V1 is given the page offset; V3 records the page through its generic flow-page handler,
	 * which onOpenVideoPreview also uses.
	 */
	public static void onOpenFlowPage(Tag tag, int offset) {
		StatsV1.onOpenFlowPage(tag, offset);
		StatsV2.onOpenFlowPage(tag);
		StatsV3.onFlowPage(tag);
	}
	
	public static void onOpenNews(News news, Tag tag) {
		StatsV1.onOpenNews(news, tag);
		StatsV2.onOpenNews(news, tag);
		StatsV3.onOpenNews(news, tag);
		StatsDE.onOpenNews();
		
		// After the back ends, the article's own tracker URL is requested in the background; a
		// null URL is skipped.
		StatsMR_onTrackerUrl(news.trackerNews);
	}

	public static void onOpenImage(News news, Tag tag) {
		StatsV1.onOpenImage(news);
		StatsV2.onOpenImage(news, tag);
		// For V3, an image in a gallery tag counts as opening the article, while an image
		// elsewhere counts as a zoom on it.
		if (tag.isGallery()) {
			StatsV3.onOpenNews(news, tag);
		}
		else {
			StatsV3.onZoomNews(news);
		}
	}

	public static void onOpenSlideShow() {
		StatsV1.onOpenSlideShow();
		StatsV2.onOpenSlideShow();
		StatsV3.onOpenSlideShow();
	}

	public static void onOpenVideoPreview(News news, Tag tag) {
		StatsV1.onOpenVideoPreview(news);
		StatsV2.onOpenVideoPreview(news);
		StatsV3.onFlowPage(tag);
	}
	
	public static void onOpenVideo(News news, Tag tag) {
		StatsV1.onOpenVideo(news);
		StatsV2.onOpenVideo(news, tag);
		StatsV3.onOpenVideo(news, tag);
		
		StatsMR_onTrackerUrl(news.trackerVideo);
	}

	public static void onOpenCloud(Tag tag, int size) {
		StatsV1.onOpenCloud(size);
		StatsV2.onOpenCloud(tag, size);
		StatsV3.onOpenCloud(tag, size);
	}

	/**
	 * V1 and V2 receive whether the customer opened the profile manually, while V3 receives the
	 * negation of forwardAccounts instead; for example, forwardAccounts = true sends false to V3.
	 */
	public static void onOpenProfile(boolean customerManual, boolean forwardAccounts) {
		StatsV1.onOpenProfile(customerManual);
		StatsV2.onOpenProfile(customerManual);
		StatsV3.onOpenProfile(!forwardAccounts);
	}

	public static void onOpenSearch() {
		StatsV1.onOpenSearch();
		StatsV2.onOpenSearch();
		StatsV3.onOpenSearch(false);
	}

	public static void onOpenCatalog(String mode) {
		StatsV1.onOpenCatalog(mode);
		StatsV2.onOpenCatalog(mode);
		// A null mode makes V3 log a search opened from the catalog (flag true), while any
		// non-null mode is logged as a catalog open; V1 and V2 get the mode unchanged.
		if (mode != null) {
			StatsV3.onOpenCatalog();
		}
		else {
			StatsV3.onOpenSearch(true);
		}
	}

	public static void onOpenSettings(String name) {
		StatsV1.onOpenSettings(name);
		StatsV2.onOpenSettings(name);
		StatsV3.onOpenSettings(name);
	}

	public static void onOpenAbout() {
		StatsV1.onOpenAbout();
		// V2 and V3 record the about screen through their settings handler, under the name
		// "about".
		StatsV2.onOpenSettings("about");
		StatsV3.onOpenSettings("about");
		StatsDE.onOpenAbout();
	}

	/**
	 * V3 is not told of dialogs; only the "cgu" dialog also reaches StatsDE, as a communication
	 * page.
	 */
	public static void onOpenDialog(String name, boolean v1only) {
		StatsV1.onOpenDialog(name, v1only);
		StatsV2.onOpenDialog(name);
		if ("cgu".equals(name)) {
			StatsDE.onOpenCgu();
		}
	}
	
	public static void onOpenWizard() {
		StatsV1.onOpenWizard();
		StatsV2.onOpenWizard();
		StatsV3.onOpenWizard();
	}
	
	public static void onOpenTutorial(String name) {
		// Tutorials reach V1 as a dialog with v1only set to true, and reach V2 through its
		// tutorial handler.
		StatsV1.onOpenDialog(name, true);
		StatsV2.onOpenTutorial(name);
	}

	public static void onOpenSection(Tag section, Tag tag) {
		StatsV3.onOpenSection(section, tag);
	}
	
	public static void onSearchResults(String query, ArrayList<Tag> results) {
		StatsV3.onSearchResults(query, results);
	}
	
	public static void onSearchSelection(Tag tag) {
		StatsV3.onSearchSelection(tag);
	}
	
	public static void onCloudSelection(Tag tag) {
		StatsV3.onCloudSelection(tag);
	}

	public static void onAddFavorite(Tag tag, String fromState) {
		StatsV1.onAddFavorite(tag);
		StatsV2.onAddFavorite(tag, fromState);
		StatsV3.onAddFavorite(tag);
	}
	
	public static void onRemoveFavorite(Tag tag, String fromState) {
		StatsV1.onRemoveFavorite(tag);
		StatsV2.onRemoveFavorite(tag, fromState);
		StatsV3.onRemoveFavorite(tag);
	}

	public static void onExpandList() {
		StatsV1.onExpandList();
	}

	public static void onExpandHome() {
		StatsV1.onExpandHome();
	}

	public static void onDisplayNews(News news) {
		// Only the flow tracker URL is fired when an article is shown in a list; no back end is
		// told.
		StatsMR_onTrackerUrl(news.trackerFlow);
	}

	public static void onShareNews(News news, String target) {
		StatsV1.onShareNews(news, target);
		StatsV2.onShareNews(news, target);
		StatsV3.onShareNews(news, target);
	}

	public static void onShareApplication(String target) {
		StatsV1.onShareApplication(target);
		StatsV2.onShareApplication(target);
	}
	
	public static void onRateNews(News news, int id) {
		StatsV1.onRateNews(news, id);
		StatsV2.onRateNews(news, id);
		StatsV3.onRateNews(news, id);
	}
	
	public static void onUnrateNews(News news, int id) {
		StatsV1.onUnrateNews(news, id);
		StatsV2.onUnrateNews(news, id);
		StatsV3.onUnrateNews(news, id);
	}
	
	public static void onSaveNews(News news) {
		StatsV1.onSaveNews(news);
		StatsV2.onSaveNews(news);
		StatsV3.onSaveNews(news);
	}

	public static void onDeleteNews(News news) {
		StatsV1.onDeleteNews(news);
		StatsV2.onDeleteNews(news);
		StatsV3.onDeleteNews(news);
	}

	public static void onOpenLink(Tag flow, Link link) {
		StatsV1.onOpenLink(flow, link);
		StatsV2.onOpenLink(flow, link);
	}

	public static void onOpenLink(News news) {
		StatsV1.onOpenLink(news);
		StatsV2.onOpenLink(news);
		StatsV3.onOpenLink(news);
	}
	
	public static void onSetWallpaper(News news) {
		StatsV1.onSetWallpaper(news);
	}
	
	public static void onVideoCompleted(News news) {
		StatsV3.onVideoCompleted(news);
	}
	
	public static void onResetHome() {
		StatsV1.onResetHome();
	}
	
	public static void onSubscribe(String category, String source, String action) {
		StatsV1.onSubscribe(category, source, action);
		StatsV2.onSubscribe(action);
	}

	public static void onActivateNotification(Tag tag, String fromState) {
		StatsV1.onActivateNotification(tag);
		StatsV2.onActivateNotification(tag, fromState);
		StatsV3.onActivateNotification(tag);
	}

	public static void onDesactivateNotification(Tag tag, String fromState) {
		StatsV1.onDesactivateNotification(tag);
		StatsV2.onDesactivateNotification(tag, fromState);
		StatsV3.onDesactivateNotification(tag);
	}
	
	public static void onSelectProvider(Provider provider, String state) {
		StatsV1.onSelectProvider(provider);
		StatsV2.onSelectProvider(provider, state);
		StatsV3.onSelectProvider(provider);
	}
	
	public static void onUnselectProvider(Provider provider, String state) {
		StatsV1.onUnselectProvider(provider);
		StatsV2.onUnselectProvider(provider, state);
		StatsV3.onUnselectProvider(provider);
	}

	public static void onCreateAccount(String source, String state) {
		StatsV1.onCreateAccount(source);
		StatsV2.onCreateAccount(source, state);
		StatsV3.onCreateAccount(source);
	}

	public static void onConnectAccount(String source, String state) {
		StatsV1.onConnectAccount(source);
		StatsV2.onConnectAccount(source, state);
		StatsV3.onConnectAccount(source);
	}

	public static void onStartOffline(int topicCount, boolean images, boolean wifi) {
		StatsV1.onStartOffline(topicCount, images, wifi);
	}
	
	public static void onChangeEdition(Region oldRegion, Region newRegion) {
		StatsV3.onChangeEdition(oldRegion, newRegion);
	}
	
	public static void onCloseWizard(int pageCount, int wantCount, boolean manual) {
		StatsV1.onCloseWizard(wantCount);
		StatsV3.onCloseWizard(pageCount, wantCount, manual);
	}
	
	/**
	 * Error and display flag are recombined per back end. Example: displayed = true and error =
	 * "timeout" give V1 ("timeout", "OK"), V2 "OK" and V3 (true, "timeout"); displayed = false
	 * with the same error gives V1 ("None", "timeout"), V2 "timeout" and V3 (false, null). With a
	 * null error, only V3 is called, with a null error argument.
	 */
	public static void onAdvertRequest(Advert advert, boolean displayed, String error, int count) {
		if (error != null) {
			StatsV1.onAdvertRequest(advert, displayed ? error : "None", displayed ? "OK" : error);
		}
		if (error != null) {
			StatsV2.onAdvertRequest(advert, displayed ? "OK" : error);
		}
		StatsV3.onAdvertRequest(advert, displayed, displayed ? error : null, count);
	}

	// Calls the tracker URL in the background
	private static void StatsMR_onTrackerUrl(final String url) {
		if (url != null) {
			new SimpleAsyncTask() {
				@Override
				protected void doInBackground() throws Exception {
					Log.d("APPY", "Tracking "+url);
	
					// Only the request matters: the connection is closed straight away and the
					// response is not read.
					HttpClient.doGet(null, url).disconnect();
				}
			}.execute();
		}
	}

	/**
	 * Fake tags map into NAMES by the index -id - 1000; for example, id -1003 gives index 3,
	 * "Breaking News", and the null slots give a null name. A real tag with an empty name falls
	 * back to its id as text, so 42 gives "42".
	 */
	static String name(Tag tag) {
		return tag.isFake() ? NAMES[-tag.id - 1000] : (tag.name.length() > 0 ? tag.name : "" + tag.id);
	}

	/**
	 * A mood is reported by the id field of the object API.getMood returns for it, called with a
	 * null first argument.
	 */
	static String name(int moodId) {
		return API.getMood(null, moodId).id;
	}
}
