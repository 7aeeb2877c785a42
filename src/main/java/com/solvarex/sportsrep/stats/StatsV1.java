/*
 * Turns app events into two kinds of log lines: views for screens and events for category, action
 * and label. Every public method builds a screen path or an event triple and hands it to one of
 * the two private helpers. Topics are named through Stats.name, and news are labelled by their id
 * and provider name.
 */
package com.solvarex.sportsrep.stats;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.solvarex.sportsrep.cms.Advert;
import com.solvarex.sportsrep.cms.Link;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Provider;
import com.solvarex.sportsrep.cms.Tag;

/**
 * The first tracker: screen views and category/action/label events. The project holds no SDK for
 * it, so each hit is written to the log under "StatsV1".
 */
public final class StatsV1 {

	private static final String TAG = "StatsV1";

	private StatsV1() {
	}

	/**
	 * Writes one info line, e.g. "view Home" for onOpenHome.
	 */
	private static void view(String screen) {
		Log.i(TAG, "view " + screen);
	}

	private static void event(String category, String action, String label) {
		// The label and its slash are left out when null. onResetHome logs "event Home/Reset",
		// while a label x gives "event Home/Reset/x".
		Log.i(TAG, "event " + category + "/" + action + (label != null ? "/" + label : ""));
	}

	private static String label(News news) {
		// Id and provider name are joined by a space, e.g. id 42 from provider Foo gives "42 Foo";
		// the news must not be null.
		return news.id + " " + news.provName;
	}

	public static void onStartActivity(Activity context) {
		// The screen name is the activity's simple class name, so renaming the class changes the
		// logged name.
		view(context.getClass().getSimpleName());
	}

	/**
	 * Nothing is logged when an activity stops; only starts count as views.
	 */
	public static void onStopActivity(Activity context) {
	}

	public static void onOpenSession(Context context, String fromState) {
		event("Session", "Open", fromState);
	}

	public static void onCloseSession() {
		event("Session", "Close", null);
	}

	public static void onInstall(Context context) {
		event("Application", "Install", context.getPackageName());
	}

	public static void onOpenHome() {
		view("Home");
	}

	public static void onOpenFlow(Tag tag, int count) {
		// The count is part of the screen path, so flows of different sizes log as different
		// screens.
		view("Flow/" + Stats.name(tag) + "/" + count);
	}

	public static void onOpenFlowPage(Tag tag, int offset) {
		view("Flow/" + Stats.name(tag) + "/Page/" + offset);
	}

	public static void onOpenNews(News news, Tag tag) {
		view("News/" + Stats.name(tag) + "/" + label(news));
	}

	public static void onOpenImage(News news) {
		view("Image/" + label(news));
	}

	public static void onOpenSlideShow() {
		view("SlideShow");
	}

	public static void onOpenVideoPreview(News news) {
		view("VideoPreview/" + label(news));
	}

	public static void onOpenVideo(News news) {
		view("Video/" + label(news));
	}

	public static void onOpenCloud(int size) {
		view("Cloud/" + size);
	}

	public static void onOpenProfile(boolean trained) {
		view(trained ? "Profile/Trained" : "Profile");
	}

	public static void onOpenSearch() {
		view("Search");
	}

	public static void onOpenCatalog(String mode) {
		view("Catalog/" + mode);
	}

	public static void onOpenSettings(String name) {
		view("Settings/" + name);
	}

	public static void onOpenAbout() {
		view("About");
	}

	public static void onOpenDialog(String name, boolean v1only) {
		// v1only is not used here; every dialog is logged as a view.
		view("Dialog/" + name);
	}

	public static void onOpenWizard() {
		view("Wizard");
	}

	public static void onAddFavorite(Tag tag) {
		event("Favorite", "Add", Stats.name(tag));
	}

	public static void onRemoveFavorite(Tag tag) {
		event("Favorite", "Remove", Stats.name(tag));
	}

	public static void onExpandList() {
		event("List", "Expand", null);
	}

	public static void onExpandHome() {
		event("Home", "Expand", null);
	}

	public static void onShareNews(News news, String target) {
		event("Share", target, label(news));
	}

	public static void onShareApplication(String target) {
		event("Share", target, "Application");
	}

	/**
	 * The rating id becomes the action, so each id is a separate action under Rate.
	 */
	public static void onRateNews(News news, int id) {
		event("Rate", "" + id, label(news));
	}

	public static void onUnrateNews(News news, int id) {
		event("Unrate", "" + id, label(news));
	}

	public static void onSaveNews(News news) {
		event("News", "Save", label(news));
	}

	public static void onDeleteNews(News news) {
		event("News", "Delete", label(news));
	}

	public static void onOpenLink(Tag flow, Link link) {
		// The flow's name is the action and the link url is the label.
		event("Link", Stats.name(flow), link.url);
	}

	public static void onOpenLink(News news) {
		event("Link", "News", news.link);
	}

	public static void onSetWallpaper(News news) {
		event("News", "Wallpaper", label(news));
	}

	public static void onResetHome() {
		event("Home", "Reset", null);
	}

	public static void onSubscribe(String category, String source, String action) {
		// The category is appended to the path, so each category gets its own Subscription event
		// category, with the source as label.
		event("Subscription/" + category, action, source);
	}

	public static void onActivateNotification(Tag tag) {
		event("Notification", "On", Stats.name(tag));
	}

	public static void onDesactivateNotification(Tag tag) {
		event("Notification", "Off", Stats.name(tag));
	}

	public static void onSelectProvider(Provider provider) {
		event("Provider", "Select", provider.name);
	}

	public static void onUnselectProvider(Provider provider) {
		event("Provider", "Unselect", provider.name);
	}

	public static void onCreateAccount(String source) {
		event("Account", "Create", source);
	}

	public static void onConnectAccount(String source) {
		event("Account", "Connect", source);
	}

	public static void onStartOffline(int topicCount, boolean images, boolean wifi) {
		// For example, 5 topics with images over wifi gives the label "5 images wifi"; with
		// neither flag set it is just "5".
		event("Offline", "Start", topicCount + (images ? " images" : "") + (wifi ? " wifi" : ""));
	}

	public static void onCloseWizard(int wantCount) {
		event("Wizard", "Close", "" + wantCount);
	}

	public static void onAdvertRequest(Advert advert, String error, String status) {
		// Status is the action and the error is the label, so a request with a null error logs
		// only the type and the status.
		event("Advert/" + advert.type, status, error);
	}
}
