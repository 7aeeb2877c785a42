package com.solvarex.sportsrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.ext.widget.SliderTabStrip;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solvarex.sportsrep.cms.News;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import appstart.AppStart;
import stubserver.CmsServer;

/** A section's list with paging and pull to refresh, its order, mood tabs and event sections, follow, alerts, links, offline. */
@RunWith(RobolectricTestRunner.class)
public class FlowTest {

	/** The flow's list, once its first page is in. */
	static ListView list(Activity flow) {
		ListView list = (ListView)flow.findViewById(R.id.list);
		assertTrue(AppStart.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
		return list;
	}

	/** The titles of the list's articles, null for the "more" placeholder. */
	static List<String> titles(ListAdapter adapter) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			titles.add(adapter.getItem(i) != null ? ((News)adapter.getItem(i)).title : null);
		return titles;
	}

	/** Whether the server got a request holding the text since it had the given count. */
	static boolean asked(int since, String part) {
		try {
			List<String> requests = AppStart.server().getRequests();
			return requests.subList(since, requests.size()).stream().anyMatch(r -> r.contains(part));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The menu as the screen builds it now. */
	static Menu menu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	static List<String> titles(Menu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(String.valueOf(menu.getItem(i).getTitle()));
		return titles;
	}

	/** A finger pulls the view down from its upper part. */
	static void pull(Activity activity, View view) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		float x = location[0] + view.getWidth() / 2f, y = location[1] + view.getHeight() / 3f;
		View root = activity.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y + i * 60, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 250, MotionEvent.ACTION_UP, x, y + 600, 0));
	}

	/** The tab strip's tabs. */
	static List<View> tabs(Activity flow) {
		ViewGroup strip = (ViewGroup)((SliderTabStrip)flow.findViewById(R.id.tabs)).getChildAt(0);
		List<View> tabs = new ArrayList<View>();
		for (int i = 0; i < strip.getChildCount(); i++)
			tabs.add(strip.getChildAt(i));
		return tabs;
	}

	static String subtitle(Activity activity) {
		return String.valueOf(((BaseActivity)activity).getSupportActionBar().getSubtitle());
	}

	@Test
	public void listPagesByBottomArticleIdAndPullRefreshes() throws Exception {
		CmsServer server = AppStart.server();
		Activity flow = FlowSteps.tile("Latest news");
		assertEquals(FlowActivity.class, flow.getClass());
		ListView list = list(flow);
		ListAdapter adapter = list.getAdapter();
		// a full first page of 20, then the placeholder that asks for more
		assertEquals(21, adapter.getCount());
		assertNull(adapter.getItem(20));
		assertEquals("Quarter-final draw made", titles(adapter).get(0));

		// scrolling to the end asks for the articles below the last one shown
		int before = server.getRequests().size();
		long last = adapter.getItemId(19);
		list.setSelection(20);
		assertTrue(AppStart.await(() -> adapter.getCount() == 25, 10000));
		assertTrue(asked(before, "/Flow/GetArticles?") && asked(before, "&Tags=-1&") && asked(before, "&BottomArticleId=" + last + "&PageSize=20&"));
		// that page was short: the flow ends there, no placeholder and no further request
		assertFalse(titles(adapter).contains(null));
		int end = server.getRequests().size();
		list.setSelection(24);
		AppStart.settle(500);
		assertFalse(asked(end, "/Flow/GetArticles?"));

		// an article published meanwhile; pulling the list down reloads it and tells how many are new
		server.setTimeOffset(60 * 60000);
		list.setSelection(0);
		AppStart.settle(300);
		ShadowToast.reset();
		pull(flow, list);
		assertTrue(AppStart.await(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		assertEquals(flow.getResources().getQuantityString(R.plurals.more_news, 1, "1"), ShadowToast.getTextOfLatestToast());
		assertTrue(asked(end, "&Tags=-1&") && asked(end, "&BottomArticleId=0&"));
		assertEquals("Derby moved to Sunday", titles(adapter).get(0));
		assertEquals(26, titles(adapter).stream().filter(t -> t != null).count());

		// nothing new: the next pull says so
		ShadowToast.reset();
		pull(flow, list);
		assertTrue(AppStart.await(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		assertEquals(flow.getString(R.string.no_more_news), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sortMoodTabsAndEventSectionsChangeTheList() throws Exception {
		CmsServer server = AppStart.server();
		Activity flow = FlowSteps.tile("Latest news");
		ListView list = list(flow);
		// the sort submenu: by date (checked), by popularity, videos only; by interest needs a trained profile
		Menu sort = menu(flow).findItem(R.id.filter_by).getSubMenu();
		assertEquals(Arrays.asList("Date", "Popularity", "Videos only"), titles(sort));
		assertTrue(sort.findItem(R.id.filter_by_date).isChecked());
		int byRate = server.getRequests().size();
		shadowOf(flow).clickMenuItem(R.id.filter_by_rate);
		assertTrue(AppStart.await(() -> asked(byRate, "&Tags=-1&Filter=15&SortBy=2&VideoOnly=0&BottomArticleId=0&") && list.getAdapter().getCount() > 0, 10000));
		assertTrue(menu(flow).findItem(R.id.filter_by).getSubMenu().findItem(R.id.filter_by_rate).isChecked());
		int videos = server.getRequests().size();
		shadowOf(flow).clickMenuItem(R.id.filter_by_video);
		assertTrue(AppStart.await(() -> asked(videos, "&SortBy=1&VideoOnly=1&") && list.getAdapter().getCount() == 2, 10000));
		assertEquals(Arrays.asList("Highlights: comeback at the riverside", "Rally review: the season's best stages"), titles(list.getAdapter()));

		// the by-mood topic: "All", then one tab per mood; a mood's tab lists the articles of that mood
		Activity moods = FlowSteps.tile("Most rated");
		ListView moodList = list(moods);
		assertEquals(7, tabs(moods).size());
		assertEquals("All", subtitle(moods));
		int mood = server.getRequests().size();
		FlowSteps.click(tabs(moods).get(2));
		assertTrue(AppStart.await(() -> asked(mood, "&Tags=-6&Filter=15&SortBy=2&Mood=2&"), 10000));
		assertTrue(AppStart.await(() -> titles(moodList.getAdapter()).contains("Service park fire: crews unharmed"), 10000));
		AppStart.settle(500);
		assertEquals("Amused", subtitle(moods));
		assertEquals(2, ((SliderTabStrip)moods.findViewById(R.id.tabs)).getCurrentTab());
		assertFalse(titles(moodList.getAdapter()).contains("Quarter-final draw made"));

		// an event: one tab per section; a section shows another topic's flow, or a web page
		Activity event = FlowSteps.tile("Grand Slams");
		list(event);
		List<String> names = new ArrayList<String>();
		for (View tab : tabs(event))
			names.addAll(AppStart.texts(tab));
		assertEquals(Arrays.asList("All", "ATP Tour", "WTA Tour", "Draws"), names);
		int atp = server.getRequests().size();
		FlowSteps.click(tabs(event).get(1));
		assertTrue(AppStart.await(() -> asked(atp, "&Tags=22&Filter=15&SortBy=1&"), 10000));
		ListView section = (ListView)event.findViewById(R.id.list);
		assertTrue(AppStart.await(() -> Arrays.asList("Photo gallery: the best shots of the week", "Clay season opens under grey skies").equals(titles(section.getAdapter())), 10000));
		FlowSteps.click(tabs(event).get(3));
		WebView web = ReflectionHelpers.getField(event, "m_webview");
		assertNotNull(web);
		assertTrue(web.isShown());
		assertEquals(server.getBaseUrl() + "/web?site=draws&q=draw", shadowOf(web).getLastLoadedUrl());
		assertFalse(event.findViewById(R.id.ptr_layout).isEnabled());
		int all = server.getRequests().size();
		FlowSteps.click(tabs(event).get(0));
		assertTrue(AppStart.await(() -> asked(all, "&Tags=21&Filter=15&SortBy=1&"), 10000));
		assertFalse(web.isShown());
		assertTrue(event.findViewById(R.id.ptr_layout).isEnabled());
	}

	@Test
	public void followNotifyExtendAndSaveOffline() throws Exception {
		CmsServer server = AppStart.server();
		HomeActivity home = FlowSteps.home();
		Activity flow = FlowSteps.tile(home, "Premier League");
		ListView list = list(flow);
		assertEquals(6, list.getAdapter().getCount());

		// the star: a followed topic is unfollowed (RemoveTag) and its Home tile goes; tapped again, both come back
		int unfollow = server.getRequests().size();
		shadowOf(flow).clickMenuItem(R.id.favorite);
		assertEquals(flow.getString(R.string.favorite_removed), ShadowToast.getTextOfLatestToast());
		assertTrue(AppStart.await(() -> asked(unfollow, "/Flow/RemoveTag?") && asked(unfollow, "&TagId=12&"), 10000));
		assertFalse(StartSteps.tiles(home).contains("Premier League"));
		int follow = server.getRequests().size();
		shadowOf(flow).clickMenuItem(R.id.favorite);
		assertEquals(flow.getString(R.string.favorite_added), ShadowToast.getTextOfLatestToast());
		assertTrue(AppStart.await(() -> asked(follow, "/Flow/SaveTag?") && asked(follow, "&TagId=12&"), 10000));
		assertTrue(StartSteps.tiles(home).contains("Premier League"));

		// notifications: the topic joins the alerted ones
		assertFalse(menu(flow).findItem(R.id.notifs).isChecked());
		shadowOf(flow).clickMenuItem(R.id.notifs);
		assertEquals(flow.getString(R.string.notif_added), ShadowToast.getTextOfLatestToast());
		assertTrue(menu(flow).findItem(R.id.notifs).isChecked());
		assertEquals("12", android.ext.preference.Preferences.getSharedPreferences(flow).getString("custom_news", null));

		// extend: the configured links for the topic; one opens in the browser
		shadowOf(flow).clickMenuItem(R.id.extend);
		AppStart.settle(200);
		android.app.AlertDialog links = (android.app.AlertDialog)org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("[More on Premier League, Encyclopedia, Web search]", AppStart.texts(links.getWindow().getDecorView()).toString());
		links.getListView().performItemClick(links.getListView().getChildAt(0), 0, 0);
		android.content.Intent browser = shadowOf(StartSteps.app()).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server.getBaseUrl() + "/web?site=wiki&q=Premier%20League", browser.getDataString());

		// save offline: the topic is fetched for keeps; without a network it still reads
		int offline = server.getRequests().size();
		shadowOf(flow).clickMenuItem(R.id.offline);
		assertTrue(AppStart.await(() -> asked(offline, "&Tags=12&") && asked(offline, "&Source=offline"), 10000));
		AppStart.settle(500);
		FlowSteps.network(false);
		assertNull(menu(flow).findItem(R.id.offline));
		int none = server.getRequests().size();
		shadowOf(flow).clickMenuItem(R.id.filter_by_rate);
		assertTrue(AppStart.await(() -> list.getAdapter().getCount() == 6, 10000));
		assertFalse(asked(none, "/Flow/"));
		assertEquals("Survey: can the leaders hold on until May?", titles(list.getAdapter()).get(0));
	}

	@Test
	public void failedLoadsShowTheErrorFirstThenEndTheList() throws Exception {
		CmsServer server = AppStart.server();
		HomeActivity home = FlowSteps.home();
		server.setFailure(503);
		Activity flow;
		ListView list;
		try {
			// the first page fails: the error and the empty list show; a pull once the server is back loads it
			ShadowToast.reset();
			flow = FlowSteps.tile(home, "Latest news");
			assertTrue(AppStart.await(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
			assertTrue(flow.findViewById(R.id.no_news).isShown());
			server.setFailure(0);
			list = (ListView)flow.findViewById(R.id.list);
			pull(flow, list);
			assertTrue(AppStart.await(() -> list.getAdapter().getCount() == 21, 10000));
			// a later page fails: the articles shown stay, and the list ends there
			server.setFailure(503);
			list.setSelection(20);
			assertTrue(AppStart.await(() -> list.getAdapter().getCount() == 20, 10000));
		} finally {
			server.setFailure(0);
		}
		assertFalse(titles(list.getAdapter()).contains(null));
		int after = server.getRequests().size();
		list.setSelection(19);
		AppStart.settle(300);
		assertFalse(asked(after, "/Flow/GetArticles?"));
	}

	@Test
	public void alertsKeepWholeTopicIdsAndBreakingNewsIsOnByDefault() throws Exception {
		FlowActivity flow = (FlowActivity)FlowSteps.tile("Latest news");
		com.solvarex.sportsrep.cms.Tag twelve = com.solvarex.sportsrep.cms.Tag.makeTag(flow, 12, "Premier League", null);
		com.solvarex.sportsrep.cms.Tag one = com.solvarex.sportsrep.cms.Tag.makeTag(flow, 1, "One", null);
		com.solvarex.sportsrep.cms.Tag two = com.solvarex.sportsrep.cms.Tag.makeTag(flow, 2, "Two", null);
		flow.setNotifications(twelve, true);
		flow.setNotifications(one, true);
		flow.setNotifications(twelve, true);
		assertEquals("12,1", android.ext.preference.Preferences.getSharedPreferences(flow).getString("custom_news", null));
		assertFalse(flow.hasNotifications(two));
		flow.setNotifications(one, false);
		assertTrue(flow.hasNotifications(twelve));
		assertFalse(flow.hasNotifications(one));
		flow.setNotifications(twelve, false);
		assertEquals("", android.ext.preference.Preferences.getSharedPreferences(flow).getString("custom_news", null));
		// breaking news, under its fake id or the region's own, is on until turned off
		com.solvarex.sportsrep.cms.Tag breaking = com.solvarex.sportsrep.cms.Tag.makeTag(flow, -1003, "Breaking news", null);
		com.solvarex.sportsrep.cms.Tag regional = com.solvarex.sportsrep.cms.Tag.makeTag(flow, -3, "Breaking news", null);
		assertTrue(flow.hasNotifications(breaking) && flow.hasNotifications(regional));
		flow.setNotifications(regional, false);
		assertFalse(flow.hasNotifications(breaking));
	}
}
