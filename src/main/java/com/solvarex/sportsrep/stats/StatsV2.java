/*
 * Maps each app event to one Phoenix event with six fields: action, category, type, topic,
 * provider and label. Three event overloads fill the fields a caller does not use with null. Every
 * send is gated by isEnabled, which reads the configured Phoenix url on each call. Opening a
 * session also sends the user id to Phoenix before the open event.
 */
package com.solvarex.sportsrep.stats;

import android.app.Activity;
import android.content.Context;

import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Advert;
import com.solvarex.sportsrep.cms.Link;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Provider;
import com.solvarex.sportsrep.cms.Tag;
import com.torvotro.phoenix.Phoenix;

/**
 * The second tracker, on the Phoenix event server: the session open asks for the Phoenix id, and
 * every event is sent as action, category, type, group (the topic), provider and label. Nothing is
 * sent while no Phoenix URL is configured.
 */
public final class StatsV2 {

	private StatsV2() {
	}

	private static boolean isEnabled() {
		return !"http://".equals(API.getUrl("phoenix"));
	}

	private static void event(String action, String category, String type, Tag tag, String provider, String label) {
		// The topic is sent as Stats.name(tag), and as null when no tag is given.
		if (isEnabled()) Phoenix.event(action, category, type, tag != null ? Stats.name(tag) : null, provider, label);
	}

	private static void event(String action, String category, String label) {
		// Carries only action, category and label; type, topic and provider are null.
		event(action, category, null, null, null, label);
	}

	private static void event(String action, String category, News news, Tag tag) {
		// Article events carry the provider name, with the news id as label (id 42 is sent as
		// "42"); news must not be null.
		event(action, category, null, tag, news.provName, "" + news.id);
	}

	/**
	 * Activity starts and stops send nothing on this tracker.
	 */
	public static void onStartActivity(Activity context) {
	}

	public static void onStopActivity(Activity context) {
	}

	public static void onOpenSession(Context context, String fromState) {
		// Checked here as well because identity is called directly rather than through event; the
		// identity is set before the open event is sent.
		if (isEnabled()) Phoenix.identity(context, "userId", API.getUserId());
		event("open", "session", fromState);
	}

	public static void onCloseSession() {
		event("close", "session", null);
	}

	public static void onOpenSplash() {
		event("view", "splash", null);
	}

	public static void onOpenHome() {
		event("view", "home", null);
	}

	public static void onOpenFlow(Tag tag, int count, boolean forward) {
		// forward sets the type to "forward", otherwise the type is null; the item count is the
		// label.
		event("view", "flow", forward ? "forward" : null, tag, null, "" + count);
	}

	public static void onOpenFlowPage(Tag tag) {
		event("page", "flow", null, tag, null, null);
	}

	public static void onOpenNews(News news, Tag tag) {
		event("view", "article", news, tag);
	}

	public static void onOpenImage(News news, Tag tag) {
		event("view", "image", news, tag);
	}

	public static void onOpenSlideShow() {
		event("view", "slideshow", null);
	}

	public static void onOpenVideoPreview(News news) {
		event("preview", "video", news, null);
	}

	public static void onOpenVideo(News news, Tag tag) {
		event("view", "video", news, tag);
	}

	public static void onOpenCloud(Tag tag, int size) {
		event("view", "cloud", null, tag, null, "" + size);
	}

	public static void onOpenProfile(boolean trained) {
		event("view", "profile", trained ? "trained" : "untrained");
	}

	public static void onOpenSearch() {
		event("view", "search", null);
	}

	public static void onOpenCatalog(String mode) {
		event("view", "catalog", mode);
	}

	public static void onOpenSettings(String name) {
		event("view", "settings", name);
	}

	public static void onOpenDialog(String name) {
		event("view", "dialog", name);
	}

	public static void onOpenWizard() {
		event("view", "wizard", null);
	}

	public static void onOpenTutorial(String name) {
		event("view", "tutorial", name);
	}

	public static void onAddFavorite(Tag tag, String fromState) {
		event("add", "favorite", null, tag, null, fromState);
	}

	public static void onRemoveFavorite(Tag tag, String fromState) {
		event("remove", "favorite", null, tag, null, fromState);
	}

	public static void onShareNews(News news, String target) {
		// The share target is sent as type, whereas onShareApplication sends it as label.
		event("share", "article", target, null, news.provName, "" + news.id);
	}

	public static void onShareApplication(String target) {
		event("share", "application", target);
	}

	public static void onRateNews(News news, int id) {
		// The rating id goes into type, so provider and news id stay in their usual fields.
		event("rate", "article", "" + id, null, news.provName, "" + news.id);
	}

	public static void onUnrateNews(News news, int id) {
		event("unrate", "article", "" + id, null, news.provName, "" + news.id);
	}

	public static void onSaveNews(News news) {
		event("save", "article", news, null);
	}

	public static void onDeleteNews(News news) {
		event("delete", "article", news, null);
	}

	public static void onOpenLink(Tag flow, Link link) {
		// The link's type becomes the event type and its url the label.
		event("open", "link", link.type, flow, null, link.url);
	}

	public static void onOpenLink(News news) {
		event("open", "link", null, null, news.provName, news.link);
	}

	public static void onSubscribe(String action) {
		// The caller's string is used as the action itself.
		event(action, "subscription", null);
	}

	public static void onActivateNotification(Tag tag, String fromState) {
		event("activate", "notification", null, tag, null, fromState);
	}

	public static void onDesactivateNotification(Tag tag, String fromState) {
		event("desactivate", "notification", null, tag, null, fromState);
	}

	public static void onSelectProvider(Provider provider, String state) {
		// The state goes into the label.
		event("select", "provider", null, null, provider.name, state);
	}

	public static void onUnselectProvider(Provider provider, String state) {
		event("unselect", "provider", null, null, provider.name, state);
	}

	public static void onCreateAccount(String source, String state) {
		event("create", "account", source, null, null, state);
	}

	public static void onConnectAccount(String source, String state) {
		event("connect", "account", source, null, null, state);
	}

	public static void onAdvertRequest(Advert advert, String status) {
		// The advert type is sent as type and the status as label; there is no error field.
		event("request", "advert", advert.type, null, null, status);
	}
}
