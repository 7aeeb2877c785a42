package com.solvarex.sportsrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.ext.widget.ViewSlider;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solvarex.sportsrep.cms.News;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import appstart.AppStart;
import stubserver.CmsServer;

/** Read and swipe, mood rating, saved news, text to speech, the article's other actions. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/** A tap on the list's article with this title; the screen it opens. */
	static Activity open(Activity flow, String title) throws Exception {
		ListView list = FlowTest.list(flow);
		int position = FlowTest.titles(list.getAdapter()).indexOf(title);
		assertTrue(title, position >= 0);
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			AppStart.settle(200);
		}
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getAdapter().getItemId(position));
		Activity next = AppStart.follow(5000);
		assertNotNull(next);
		AppStart.settle(300);
		return next;
	}

	static ViewSlider slider(Activity activity) {
		return (ViewSlider)activity.findViewById(R.id.slider);
	}

	/** The texts of the article shown. */
	static List<String> page(Activity activity) {
		return AppStart.texts(slider(activity).getCurrentView());
	}

	/** A finger swipes the article to the left, to the next one. */
	static void next(Activity activity) {
		View slider = slider(activity);
		int[] location = new int[2];
		slider.getLocationInWindow(location);
		float y = location[1] + slider.getHeight() / 2f;
		StartSteps.swipe(activity, location[0] + slider.getWidth() * 0.9f, y, location[0] + slider.getWidth() * 0.1f, y, false);
		AppStart.settle(600);
	}

	/** The article's button with this id, shown on its page. */
	static View button(Activity activity, int id) {
		View view = slider(activity).getCurrentView().findViewById(id);
		return view != null && view.isShown() ? view : null;
	}

	static Intent started() {
		return shadowOf(StartSteps.app()).getNextStartedActivity();
	}

	@Test
	public void articleOpensFromTheListAndSwipesOnFetchingMore() throws Exception {
		CmsServer server = AppStart.server();
		// a Home tile's article preview opens that article amid its topic's flow
		HomeActivity home = FlowSteps.home();
		int start = server.getRequests().size();
		Activity preview = FlowSteps.tile(home, "Captain ruled out for a month");
		assertEquals(NewsActivity.class, preview.getClass());
		assertTrue(AppStart.await(() -> page(preview).contains("Captain ruled out for a month"), 10000));
		assertEquals(1, slider(preview).getCurrentViewIndex());
		assertTrue(FlowTest.asked(start, "&Tags=12&Filter=15&SortBy=1&VideoOnly=0&BottomArticleId=0&PageSize=20&"));

		Activity flow = FlowSteps.tile("Latest news");
		ListView list = FlowTest.list(flow);
		// the last article shown above the placeholder, which has not asked for more yet
		list.setSelection(16);
		AppStart.settle(300);
		int last = list.getLastVisiblePosition();
		assertTrue(last < 20 && list.getAdapter().getItem(20) == null);
		int before = server.getRequests().size();
		Activity news = open(flow, FlowTest.titles(list.getAdapter()).get(last));
		assertEquals(NewsActivity.class, news.getClass());
		assertEquals(last, slider(news).getCurrentViewIndex());
		assertTrue(page(news).contains(FlowTest.titles(list.getAdapter()).get(last)));
		assertEquals("Latest news", String.valueOf(((BaseActivity)news).getSupportActionBar().getTitle()));

		// swiping shows the next ones; swiping onto the end asks for the articles below the last one
		long bottom = list.getAdapter().getItemId(19);
		for (int i = last; i < 19; i++) {
			next(news);
			assertEquals(i + 1, slider(news).getCurrentViewIndex());
		}
		assertTrue(page(news).contains(FlowTest.titles(list.getAdapter()).get(19)));
		assertFalse(FlowTest.asked(before, "&BottomArticleId=" + bottom + "&"));
		next(news);
		assertTrue(AppStart.await(() -> FlowTest.asked(before, "&Tags=-1&") && FlowTest.asked(before, "&BottomArticleId=" + bottom + "&PageSize=20&"), 10000));
		assertTrue(AppStart.await(() -> page(news).contains("Clay season opens under grey skies"), 10000));
		assertEquals(20, slider(news).getCurrentViewIndex());
		assertEquals(25, slider(news).getViewCount());
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void tabletReadsInTheSplitFlow() throws Exception {
		// a tablet shows the topic as a magazine; a tap on an article opens the list and the article side by side
		Activity mag = FlowSteps.tile("Premier League");
		assertTrue(AppStart.await(() -> FlowSteps.find(mag.findViewById(R.id.workspace), "Manager: we still believe") != null, 10000));
		FlowSteps.tap(mag, FlowSteps.find(mag.findViewById(R.id.workspace), "Manager: we still believe"));
		Activity split = AppStart.follow(5000);
		assertEquals(FlowActivity.class, split.getClass());
		AppStart.settle(500);
		assertEquals(0, slider(split).getCurrentViewIndex());
		assertTrue(page(split).contains("Manager: we still believe"));
		ListView list = (ListView)split.findViewById(R.id.list);
		assertEquals(6, list.getAdapter().getCount());

		// swiping moves on, and the list follows
		next(split);
		assertEquals(1, slider(split).getCurrentViewIndex());
		assertTrue(page(split).contains("Captain ruled out for a month"));
		assertEquals(1, ((com.solvarex.sportsrep.adapters.FlowAdapter)list.getAdapter()).getSelectedItemPosition());
		assertEquals("2/6", FlowTest.titles(FlowTest.menu(split)).get(0));
		// a tap in the list shows that article
		list.performItemClick(list.getChildAt(3 - list.getFirstVisiblePosition()), 3, list.getAdapter().getItemId(3));
		AppStart.settle(600);
		assertEquals(3, slider(split).getCurrentViewIndex());
		assertTrue(page(split).contains(FlowTest.titles(list.getAdapter()).get(3)));
	}

	/** The mood popup of the article shown: its rows' texts. */
	static List<String> moods(Activity news) {
		FlowSteps.click(button(news, R.id.rate));
		AppStart.settle(200);
		PopupWindow popup = shadowOf(StartSteps.app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return AppStart.texts(popup.getContentView());
	}

	/** Taps the mood at this position in the popup that shows. */
	static void rate(int position) {
		PopupWindow popup = shadowOf(StartSteps.app()).getLatestPopupWindow();
		AdapterView<?> list = (AdapterView<?>)popup.getContentView();
		list.performItemClick(list.getChildAt(position), position, position);
		AppStart.settle(300);
	}

	@Test
	public void moodRatingCountsAndOfflineChangesNothing() throws Exception {
		CmsServer server = AppStart.server();
		Activity flow = FlowSteps.tile("Premier League");
		Activity news = open(flow, "Captain ruled out for a month");
		// the moods with their counts; the article has 7 "Amused"
		assertEquals("[Happy, 0 , Amused, 7 , Surprised, 0 , Sad, 0 , Angry, 0 , Bored, 0 ]", moods(news).toString());
		assertTrue(page(news).contains("100%"));
		int before = server.getRequests().size();
		rate(0);
		assertTrue(AppStart.await(() -> FlowTest.asked(before, "/Flow/SetArticleRate?") && FlowTest.asked(before, "&ArticleId=1025&Mood=1&"), 10000));
		assertTrue(page(news).contains("88%"));
		assertEquals("[Happy, 1 , Amused, 7 , Surprised, 0 , Sad, 0 , Angry, 0 , Bored, 0 ]", moods(news).toString());

		// another mood takes the place of the first: unrated, then rated
		int change = server.getRequests().size();
		rate(2);
		assertTrue(AppStart.await(() -> FlowTest.asked(change, "&ArticleId=1025&Mood=-1&") && FlowTest.asked(change, "&ArticleId=1025&Mood=3&"), 10000));
		assertEquals("[Happy, 0 , Amused, 7 , Surprised, 1 , Sad, 0 , Angry, 0 , Bored, 0 ]", moods(news).toString());
		// the same mood again changes nothing
		int same = server.getRequests().size();
		rate(2);
		AppStart.settle(300);
		assertFalse(FlowTest.asked(same, "/Flow/SetArticleRate?"));

		// offline: a toast, and neither the counts nor the server change
		FlowSteps.network(false);
		assertEquals("[Happy, 0 , Amused, 7 , Surprised, 1 , Sad, 0 , Angry, 0 , Bored, 0 ]", moods(news).toString());
		int offline = server.getRequests().size();
		rate(4);
		assertEquals("Network connection error", ShadowToast.getTextOfLatestToast());
		assertFalse(FlowTest.asked(offline, "/Flow/SetArticleRate?"));
		assertEquals("[Happy, 0 , Amused, 7 , Surprised, 1 , Sad, 0 , Angry, 0 , Bored, 0 ]", moods(news).toString());
		rate(5);
		FlowSteps.network(true);

		// the server counted the user's mood: reloaded, the article counts it once
		Activity again = open(FlowSteps.tile("Premier League"), "Captain ruled out for a month");
		assertEquals("[Happy, 0 , Amused, 7 , Surprised, 1 , Sad, 0 , Angry, 0 , Bored, 0 ]", moods(again).toString());
	}

	@Test
	public void savedForLaterUnderSavedArticlesThenDeleted() throws Exception {
		HomeActivity home = FlowSteps.home();
		assertFalse(StartSteps.tiles(home).contains("Saved articles"));
		Activity news = open(FlowSteps.tile(home, "Premier League"), "Captain ruled out for a month");
		shadowOf(news).clickMenuItem(R.id.save);
		assertEquals(news.getString(R.string.news_saved), ShadowToast.getTextOfLatestToast());
		// the first save brings the saved articles' tile to Home; saving again keeps one copy
		assertTrue(StartSteps.tiles(home).contains("Saved articles"));
		shadowOf(news).clickMenuItem(R.id.save);
		assertEquals(news.getString(R.string.news_saved), ShadowToast.getTextOfLatestToast());

		// the next launch finds it kept on the device
		HomeActivity later = FlowSteps.home();
		Activity saved = FlowSteps.tile(later, "Saved articles");
		assertEquals(Arrays.asList("Captain ruled out for a month"), FlowTest.titles(FlowTest.list(saved).getAdapter()));
		Activity copy = open(saved, "Captain ruled out for a month");
		List<String> menu = FlowTest.titles(FlowTest.menu(copy));
		assertTrue(menu.toString(), menu.contains("Delete") && !menu.contains("Save") && !menu.contains("Share") && !menu.contains("Hide Press Line"));
		assertNull(button(copy, R.id.rate));
		// deleted: gone from the saved articles, and the tile leaves Home
		shadowOf(copy).clickMenuItem(R.id.delete);
		assertEquals(copy.getString(R.string.news_deleted), ShadowToast.getTextOfLatestToast());
		AppStart.settle(300);
		assertEquals(0, slider(copy).getViewCount());
		assertEquals(0, ((ListView)saved.findViewById(R.id.list)).getAdapter().getCount());
		assertFalse(StartSteps.tiles(later).contains("Saved articles"));
		assertTrue(((BaseActivity)copy).getSavedNews().isEmpty());
	}

	@Test
	public void speakReadsTheTitleThenTheText() throws Exception {
		Activity news = open(FlowSteps.tile("Premier League"), "Captain ruled out for a month");
		assertTrue(FlowTest.titles(FlowTest.menu(news)).contains("Read aloud"));
		// the speech engine fails to start
		shadowOf(news).clickMenuItem(R.id.speak);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertNotNull(tts);
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
		assertEquals("Could not initialize speach engine", ShadowToast.getTextOfLatestToast());
		// it runs, but lacks the region's language
		shadowOf(news).clickMenuItem(R.id.speak);
		assertEquals("Language not supported", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tts).getLastSpokenText());
		// with the language: the title, then the text without its markup
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		shadowOf(news).clickMenuItem(R.id.speak);
		assertEquals(Arrays.asList("Captain ruled out for a month", "The Premier League captain injured a hamstring in training on Tuesday."), shadowOf(tts).getSpokenTextList());
		assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).getQueueMode());
		assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
	}

	@Test
	public void readMoreCommentsTagsMediaAndProviderFilter() throws Exception {
		CmsServer server = AppStart.server();
		Activity flow = FlowSteps.tile("Premier League");
		Activity news = open(flow, "Striker completes move across the city");
		// read more: the article's own page in the browser
		FlowSteps.click(button(news, R.id.more));
		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server.getBaseUrl() + "/a/1012", browser.getDataString());

		// comments: configured, and the article is on the app's domain
		FlowSteps.click(button(news, R.id.comments));
		Dialog comments = ShadowDialog.getLatestDialog();
		assertEquals(com.facebook.android.helpers.FbCommentsBox.class, comments.getClass());
		assertTrue(comments.isShowing());
		String url = shadowOf(web(comments.getWindow().getDecorView())).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.getBaseUrl() + "/web?package_id=100&region_id=1&article_id=1012&provider_id=11&provider_name=Daily%20Goal&"));
		assertTrue(url, url.contains("&href=http%3A%2F%2Fwww.sportsrep.example%2Fa%2F1012&"));
		comments.dismiss();
		FlowSteps.network(false);
		FlowSteps.click(button(news, R.id.comments));
		assertTrue(AppStart.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Network connection error"));
		ShadowDialog.getLatestDialog().dismiss();
		FlowSteps.network(true);

		// the tag cloud of the article, and its pictures
		shadowOf(news).clickMenuItem(R.id.tags);
		Intent cloud = started();
		assertEquals(CloudActivity.class.getName(), cloud.getComponent().getClassName());
		assertEquals(1012, ((News)cloud.getExtras().get("arg0")).id);
		FlowSteps.click(button(news, R.id.image));
		Intent gallery = started();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(1012, ((News)gallery.getExtras().get("arg0")).id);
		assertEquals(0, gallery.getExtras().get("arg2"));

		// hide the provider: checked, and the filter goes to the server; tapped again, it shows again
		assertFalse(FlowTest.menu(news).findItem(R.id.filter).isChecked());
		assertEquals("Hide Daily Goal", String.valueOf(FlowTest.menu(news).findItem(R.id.filter).getTitle()));
		int hide = server.getRequests().size();
		shadowOf(news).clickMenuItem(R.id.filter);
		assertEquals(news.getString(R.string.provider_unselected, "Daily Goal"), ShadowToast.getTextOfLatestToast());
		assertTrue(FlowTest.menu(news).findItem(R.id.filter).isChecked());
		assertTrue(AppStart.await(() -> FlowTest.asked(hide, "/Flow/UpdateProviders?") && FlowTest.asked(hide, "&Filter=15%2C11&"), 10000));
		int show = server.getRequests().size();
		shadowOf(news).clickMenuItem(R.id.filter);
		assertEquals(news.getString(R.string.provider_selected, "Daily Goal"), ShadowToast.getTextOfLatestToast());
		assertFalse(FlowTest.menu(news).findItem(R.id.filter).isChecked());
		assertTrue(AppStart.await(() -> FlowTest.asked(show, "/Flow/UpdateProviders?") && FlowTest.asked(show, "&Filter=15&"), 10000));
		shadowOf(news).clickMenuItem(R.id.filter);

		// a video article: its picture plays the video; its link is not the app's, so no comments
		Activity video = open(flow, "Highlights: comeback at the riverside");
		assertNull(button(video, R.id.comments));
		FlowSteps.click(button(video, R.id.image));
		Intent player = started();
		assertEquals(VideoActivity.class, Class.forName(player.getComponent().getClassName()));
		assertEquals(1015, ((News)player.getExtras().get("arg2")).id);

		// the next launch lists the topic without the hidden provider's articles
		List<String> titles = FlowTest.titles(FlowTest.list(FlowSteps.tile("Premier League")).getAdapter());
		assertTrue(titles.toString(), titles.contains("Captain ruled out for a month") && !titles.contains("Striker completes move across the city"));
	}

	static WebView web(View view) {
		if (view instanceof WebView)
			return (WebView)view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			WebView web = web(((ViewGroup)view).getChildAt(i));
			if (web != null)
				return web;
		}
		return null;
	}
}
