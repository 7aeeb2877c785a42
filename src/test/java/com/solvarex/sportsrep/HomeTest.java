/*
 * Robolectric tests of the home screen, run against a CmsServer whose logged requests are part of
 * what each test checks. A typical test calls StartSteps.quiet(), opens the home screen for a
 * given session number with StartSteps.home(n), then acts through swipes, taps, menu items and
 * dialogs. It asserts on tile names, on intents the app starts, and on request strings the server
 * received. Request checks first save the server's request count and then read only the requests
 * after it, so that count must be taken before the action under test.
 */
package com.solvarex.sportsrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Provider;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.db.Database;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import appstart.AppStart;
import stubserver.CmsServer;

/** The home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * A one-element array lets the lambda store the intent it polls for, since a lambda cannot
	 * assign a local. Each poll takes the next started activity from the application shadow, for
	 * up to 10 s. The result of await is ignored, so the caller gets null if no activity was
	 * started in time.
	 */
	private static Intent next() {
		Intent[] next = new Intent[1];
		AppStart.await(() -> (next[0] = shadowOf(StartSteps.app()).getNextStartedActivity()) != null, 10000);
		return next[0];
	}

	/**
	 * The cast relies on R.id.counter being a TextView inside the named tile's view.
	 */
	private static TextView counter(Activity home, String name) {
		return (TextView)StartSteps.tile(home, name).findViewById(R.id.counter);
	}

	/**
	 * The requests from index from to the end are joined into one string by List.toString, so a
	 * contains check matches text in any of them. For example, from=3 with five requests gives
	 * "[r3, r4]". subList throws if from is larger than the current count.
	 */
	private static String requests(CmsServer server, int from) {
		return server.getRequests().subList(from, server.getRequests().size()).toString();
	}

	@Test
	public void tilesShowTopicsCountsSavedNewsAndMore() throws Exception {
		StartSteps.quiet();
		HomeActivity home = StartSteps.home(5);
		CmsServer server = AppStart.server();
		assertTrue(StartSteps.tiles(home).toString(), StartSteps.tiles(home).containsAll(Arrays.asList("Latest news", "Premier League", "Transfers", "Grand Slams", "NBA")));
		String saved = home.getString(R.string.tag_saved_news);
		assertFalse(StartSteps.tiles(home).contains(saved));
		try {
			// two hours later the server has a new Premier League article: pulled down, the tile counts it
			server.setTimeOffset(2 * 3600 * 1000);
			// The pull starts 100 px above the grid's centre and ends 200 px below it, a downward
			// drag. false is passed here, unlike the held drags in the edit test that pass true.
			float[] c = StartSteps.centre(home.findViewById(R.id.grid_));
			StartSteps.swipe(home, c[0], c[1] - 100, c[0], c[1] + 200, false);
			AppStart.await(() -> counter(home, "Premier League").getVisibility() == View.VISIBLE, 10000);
			assertEquals("1", counter(home, "Premier League").getText().toString());
			assertEquals(View.GONE, counter(home, "NBA").getVisibility());
		} finally {
			// The offset is reset in finally, so the server's clock is back to normal for the rest
			// of the test even when an assertion above fails.
			server.setTimeOffset(0);
		}

		// an article saved (the "save" of a notification) adds the saved-news tile before "more"
		News news = ((Tag)((android.ext.widget.GridView)home.findViewById(R.id.grid_)).getAdapter().getItem(1)).flow.get(0);
		// The saved article is the first entry in the flow of grid adapter item 1, passed as
		// "arg0" the way the notification's save would pass it.
		AppStart.start(new Intent(home, SaveActivity.class).putExtra("arg0", news));
		AppStart.await(() -> StartSteps.tiles(home).contains(saved), 5000);
		// The saved-news tile must sit at index size-2, because the "more" tile stays last.
		assertEquals(saved, StartSteps.tiles(home).get(StartSteps.tiles(home).size() - 2));
		assertNotNull(StartSteps.tile(home, saved));

		// the last tile, "more", opens the catalog
		assertEquals(CatalogActivity.class.getName(), StartSteps.tap(home, StartSteps.tile(home, "")).getComponent().getClassName());
	}

	@Test
	public void tileOpensItsTopicFlow() throws Exception {
		StartSteps.quiet();
		HomeActivity home = StartSteps.home(5);
		// a free user past the first sessions; the config offers no topic interstitial, so the flow opens
		assertFalse(home.isPremium());
		// tap returns the intent the tile would start, and AppStart.start then launches it so the
		// flow's texts can be read.
		Intent intent = StartSteps.tap(home, StartSteps.tile(home, "Grand Slams"));
		assertEquals(FlowActivity.class.getName(), intent.getComponent().getClassName());
		Activity flow = AppStart.start(intent);
		assertTrue(AppStart.texts(flow.getWindow().getDecorView()).toString(), AppStart.texts(flow.getWindow().getDecorView()).contains("Grand Slams"));
	}

	/**
	 * The h1400dp qualifier runs this test on a 1400dp-tall screen.
	 */
	@Test
	@Config(qualifiers = "h1400dp")
	public void editMovesAndRemovesTilesAndResetRestores() throws Exception {
		StartSteps.quiet();
		HomeActivity home = StartSteps.home(5);
		CmsServer server = AppStart.server();
		// the menu's edit shows the edit tutorial
		shadowOf(home).clickMenuItem(R.id.edit);
		Intent tutorial = next();
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		// Extra "arg0" of 0 picks the edit tutorial; promptsFireOnTheirSessions expects 1 for the
		// trained one.
		assertEquals(0, tutorial.getIntExtra("arg0", -1));

		// NBA held and dropped on the free cell right of Photos moves there and keeps that place
		View nba = StartSteps.tile(home, "NBA");
		View photos = StartSteps.tile(home, "Photos");
		int[] start = { nba.getLeft(), nba.getTop() };
		float[] from = StartSteps.centre(nba);
		float[] to = StartSteps.centre(photos);
		// The drop point is Photos' centre x plus Photos' width plus 4 px, at Photos' centre y, so
		// it lands in the cell to the right of Photos. For example, a centre x of 150 and a width
		// of 200 put the drop at 354. true makes the swipe a held drag, which is what moves a
		// tile.
		StartSteps.swipe(home, from[0], from[1], to[0] + photos.getWidth() + 4, to[1], true);
		AppStart.await(() -> StartSteps.tile(home, "NBA").getTop() == photos.getTop(), 3000);
		assertEquals(photos.getTop(), StartSteps.tile(home, "NBA").getTop());
		// NBA's left edge must equal Photos' right edge plus 4 px, which is the gap this assertion
		// expects between cells.
		assertEquals(photos.getRight() + 4, StartSteps.tile(home, "NBA").getLeft());

		// Transfers dropped on the band at the top is removed, on the server too
		int before = server.getRequests().size();
		View transfers = StartSteps.tile(home, "Transfers");
		from = StartSteps.centre(transfers);
		// The grid's top edge is its centre y minus half its height. Dropping at top+5 lands just
		// inside the band at the top of the grid.
		float top = StartSteps.centre(home.findViewById(R.id.grid_))[1] - home.findViewById(R.id.grid_).getHeight() / 2f;
		StartSteps.swipe(home, from[0], from[1], from[0], top + 5, true);
		AppStart.await(() -> !StartSteps.tiles(home).contains("Transfers"), 3000);
		assertFalse(StartSteps.tiles(home).contains("Transfers"));
		AppStart.await(() -> requests(server, before).contains("/Flow/RemoveTag?"), 5000);
		assertTrue(requests(server, before), requests(server, before).contains("TagId=14"));

		// reset asks first, then lays the tiles out afresh: NBA back under the others
		shadowOf(home).clickMenuItem(R.id.reset);
		AlertDialog dialog = (AlertDialog)StartSteps.dialog(home.getString(R.string.reset_favorites));
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Reset rebuilds the tiles, so the wait checks both that NBA exists again and that it lies
		// below Photos. Photos' old top is still used as the reference.
		AppStart.await(() -> StartSteps.tile(home, "NBA") != null && StartSteps.tile(home, "NBA").getTop() > photos.getTop(), 5000);
		assertTrue(StartSteps.tile(home, "NBA").getTop() > photos.getTop());
		assertFalse(StartSteps.tiles(home).contains("Transfers"));
	}

	@Test
	public void newProvidersDialogSavesTheFilterOnDismiss() throws Exception {
		StartSteps.quiet();
		// a user who knows no provider yet
		StartSteps.coldStart();
		Database.saveFilter(StartSteps.app(), new ArrayList<Provider>());
		HomeActivity home = StartSteps.home(5);
		CmsServer server = AppStart.server();
		AppStart.await(() -> StartSteps.dialog(home.getString(R.string.dialog_providers_title)) != null, 5000);
		AlertDialog dialog = (AlertDialog)StartSteps.dialog(home.getString(R.string.dialog_providers_title));
		assertNotNull(dialog);
		android.widget.ListView list = dialog.getListView();
		Provider first = (Provider)list.getAdapter().getItem(0);
		// The first provider starts ticked, so clicking it once unticks it.
		assertTrue(((android.widget.CheckedTextView)list.getChildAt(0).findViewById(R.id.check)).isChecked());
		// unticked, then the dialog is cancelled (back): the filter is saved all the same
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppStart.settle(100);
		assertFalse(((android.widget.CheckedTextView)list.getChildAt(0).findViewById(R.id.check)).isChecked());
		// The count is taken after the untick, so only the request sent by the cancel is examined.
		int before = server.getRequests().size();
		dialog.cancel();
		AppStart.await(() -> requests(server, before).contains("/Flow/UpdateProviders?"), 5000);
		// The request text is URL-decoded, so commas between provider ids can be matched literally
		// by the pattern below.
		String sent = java.net.URLDecoder.decode(requests(server, before), "UTF-8");
		// The pattern needs first.id as a whole entry of the Filter list, followed by a comma or
		// '&'. With id 7, "Filter=3,7&" matches, while "Filter=17&" does not.
		assertTrue(sent, sent.matches(".*UpdateProviders\\?.*Filter=([0-9]+,)*" + first.id + "[,&].*"));
		assertTrue(home.isFiltered(first));
		// The saved filter must have as many entries as the dialog lists.
		assertEquals(list.getAdapter().getCount(), Database.loadFilter(home).size());
	}

	@Test
	public void digestDrawerShowsTheDigest() throws Exception {
		StartSteps.quiet();
		HomeActivity home = StartSteps.home(5);
		CmsServer server = AppStart.server();
		// the drawer bounces once as a hint, its digest already inside
		ViewGroup drawer = (ViewGroup)home.findViewById(R.id.drawer);
		AppStart.await(() -> drawer.getChildCount() > 0, 5000);
		// Exactly one child is expected once the drawer has loaded its digest.
		assertEquals(1, drawer.getChildCount());
		assertTrue(AppStart.server().getRequests().toString().contains("/Flow/GetDigest?"));

		// the menu opens it: the title tells the digest, the articles are those of GetDigest
		shadowOf(home).clickMenuItem(R.id.digest);
		AppStart.settle(1000);
		assertTrue(AppStart.texts(home.getWindow().getDecorView()).contains(home.getString(R.string.tag_digest)));
		// back closes the drawer first
		home.onBackPressed();
		AppStart.settle(1000);
		assertFalse(home.isFinishing());
		assertFalse(AppStart.texts(home.getWindow().getDecorView()).contains(home.getString(R.string.tag_digest)));

		// the 08:00 notification's home opens with the drawer open
		Activity opened = AppStart.start(new Intent(home, HomeActivity.class).putExtra("arg0", "digest"));
		AppStart.settle(1000);
		assertTrue(AppStart.texts(opened.getWindow().getDecorView()).contains(home.getString(R.string.tag_digest)));
	}

	@Test
	public void promptsFireOnTheirSessions() throws Exception {
		// session 1: the featured topic of the config is offered; OK follows it
		HomeActivity home = StartSteps.home(1);
		CmsServer server = AppStart.server();
		AppStart.await(() -> StartSteps.dialog("Follow the Tour de France") != null, 5000);
		int before = server.getRequests().size();
		((AlertDialog)StartSteps.dialog("Follow the Tour de France")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.await(() -> StartSteps.tiles(home).contains("Tour de France"), 5000);
		assertTrue(StartSteps.tiles(home).contains("Tour de France"));
		assertTrue(requests(server, before).contains("TagId=51"));

		// session 2: the edit tutorial
		StartSteps.home(2);
		Intent tutorial = next();
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		assertEquals(0, tutorial.getIntExtra("arg0", -1));

		// session 3, 50 articles read: the trained tutorial
		StartSteps.quiet();
		// ReflectionHelpers builds a News through its no-argument constructor. The same object is
		// counted as read 50 times.
		News read = ReflectionHelpers.callConstructor(News.class);
		for (int i = 0; i < 50; i++)
			com.solvarex.sportsrep.tagnav.TagNav.read(StartSteps.app(), read);
		try {
			StartSteps.home(3);
			Intent trained = next();
			assertEquals(TutorialActivity.class.getName(), trained.getComponent().getClassName());
			assertEquals(1, trained.getIntExtra("arg0", -1));
		} finally {
			// The reading profile is cleared in finally, so the 50 reads cannot affect later steps
			// even if an assertion fails.
			com.solvarex.sportsrep.tagnav.TagNav.clearProfile(StartSteps.app());
		}

		// session 10, a store app present: rate the app; Yes opens the store
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=foo"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new android.content.pm.ActivityInfo();
		store.activityInfo.packageName = "com.example.store";
		store.activityInfo.name = "Store";
		// Registering a ResolveInfo for the market intent lets the package manager resolve market
		// links, which the rate prompt needs.
		shadowOf(StartSteps.app().getPackageManager()).addResolveInfoForIntent(market, store);
		HomeActivity tenth = StartSteps.home(10);
		// The expected title is rate_app formatted with the app's name, matched exactly as the
		// dialog shows it.
		AppStart.await(() -> StartSteps.dialog(tenth.getString(R.string.rate_app, tenth.getAppName())) != null, 5000);
		((AlertDialog)StartSteps.dialog(tenth.getString(R.string.rate_app, tenth.getAppName()))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent rate = next();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertTrue(rate.getDataString().startsWith("market://"));
	}

	@Test
	public void nightModeFontSizeAndLinks() throws Exception {
		StartSteps.quiet();
		HomeActivity home = StartSteps.home(5);
		// night from home's menu: home comes back dark
		shadowOf(home).clickMenuItem(R.id.night);
		// Night mode recreates the activity, so the shadow's private controller field is read by
		// reflection and polled until it holds a new instance.
		org.robolectric.android.controller.ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(home), "controller");
		AppStart.await(() -> controller.get() != home, 5000);
		HomeActivity night = (HomeActivity)controller.get();
		// The recreated window's background must be the black window colour.
		assertEquals(home.getResources().getColor(R.color.window_background_black), ((ColorDrawable)night.getWindow().getDecorView().getBackground()).getColor());
		assertTrue(night.isNightMode());

		// an article from a tile's preview: larger type from the font chooser
		AppStart.await(() -> StartSteps.tile(night, "Premier League") != null, 10000);
		Intent intent = StartSteps.tap(night, StartSteps.tile(night, "Premier League").findViewById(R.id.preview));
		assertEquals(NewsActivity.class.getName(), intent.getComponent().getClassName());
		NewsActivity news = (NewsActivity)AppStart.start(intent);
		AppStart.await(() -> FlowSteps.find(news.getWindow().getDecorView(), "Captain ruled out for a month") != null, 10000);
		View page = FlowSteps.find(news.getWindow().getDecorView(), "Captain ruled out for a month");
		while (page.findViewById(R.id.desc) == null) page = (View)page.getParent();
		TextView desc = (TextView)page.findViewById(R.id.desc);
		float size = desc.getTextSize();
		shadowOf(news).clickMenuItem(R.id.fonts);
		AlertDialog fonts = (AlertDialog)StartSteps.dialog(news.getString(R.string.dialog_fonts_title));
		assertNotNull(fonts);
		// The item at position 4 of the font chooser is expected to give larger text than the size
		// recorded before.
		fonts.getListView().performItemClick(fonts.getListView().getChildAt(4), 4, 4);
		AppStart.settle(500);
		assertTrue(((TextView)page.findViewById(R.id.desc)).getTextSize() > size);
		// the topic's name links to it in the text, until in-text links go off
		assertTrue(news.hasLinks());
		// The link helper returns the span's text, a space, then its URL.
		assertEquals("Premier League tag://12", link((TextView)page.findViewById(R.id.desc)));
		shadowOf(news).clickMenuItem(R.id.links);
		assertFalse(news.hasLinks());
		AppStart.settle(500);
		assertNull(link((TextView)page.findViewById(R.id.desc)));
	}

	private static String link(TextView view) {
		android.text.Spanned text = (android.text.Spanned)view.getText();
		for (android.text.style.ClickableSpan span : text.getSpans(0, text.length(), android.text.style.ClickableSpan.class))
			if (ReflectionHelpers.<String>getField(span, "m_url").startsWith("tag://"))
				return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)) + " " + ReflectionHelpers.getField(span, "m_url");
		return null;
	}
}
