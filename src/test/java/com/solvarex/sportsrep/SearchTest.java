/*
 * Tests the topic search screen: keyword completion, voice input, and the rules on when a query is
 * sent. The static helpers are shared with other test classes. home brings up Home and clears its
 * own started activities. next opens the following started activity and checks its class, skipping
 * tutorial tips. requests counts the stub server's logged requests that contain a given text. Each
 * test compares request counts taken before and after typing, which proves how many queries the
 * text field sent.
 */
package com.solvarex.sportsrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.solvarex.sportsrep.cms.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import appstart.AppStart;
import stubserver.CmsServer;

/** Search topics by keyword, voice search. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * The stub server, refreshed by home() and requests(), is kept static so that helpers can
	 * reach it.
	 */
	static CmsServer server;

	/** Launcher -> Splash -> Home of a returning user; the activities Home started by itself are dropped. */
	static Activity home() throws Exception {
		server = AppStart.server();
		Activity home = StartSteps.home(1);
		// The empty body is intended: getNextStartedActivity removes one intent per call, so the
		// loop empties the queue and later checks only see activities started after this point.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		return home;
	}

	/** The next activity started by the app, opened; fails unless it is of the given class. Tips (tutorials) the app shows by itself are left unopened. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Class<T> c) throws Exception {
		Intent tip;
		// peek looks at the next intent without removing it. Tutorial intents are removed unless
		// the caller is waiting for a TutorialActivity itself; a non-tutorial intent stops the
		// loop and is left for follow.
		while (c != TutorialActivity.class && (tip = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
				&& tip.getComponent().getClassName().equals(TutorialActivity.class.getName()))
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity a = AppStart.follow(5000);
		assertNotNull("no " + c.getSimpleName() + " started", a);
		assertEquals(c, a.getClass());
		return (T)a;
	}

	static Activity search() throws Exception {
		shadowOf(home()).clickMenuItem(R.id.search);
		return next(SearchActivity.class);
	}

	/**
	 * The server is fetched again on every call. Each request containing part is counted, repeats
	 * included, so callers compare before and after counts instead of absolute numbers.
	 */
	static int requests(String part) {
		try {
			server = AppStart.server();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		int n = 0;
		for (String r : server.getRequests())
			if (r.contains(part))
				n++;
		return n;
	}

	static List<String> names(ListAdapter adapter) {
		List<String> names = new ArrayList<String>();
		// A null adapter yields an empty list. A null item is kept as null, so list positions
		// still match adapter positions.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			names.add(adapter.getItem(i) != null ? ((Tag)adapter.getItem(i)).name : null);
		return names;
	}

	// In the United Kingdom edition (the session's RSSEnabled) the RSS topics come after the others
	@Test
	public void keywordListsTopicsAndOpensOne() throws Exception {
		SettingsTest.tap(SettingsTest.open(SettingsTest.settings(), "regions"), "United Kingdom");
		Activity home = AppStart.follow(10000);
		assertTrue(home instanceof HomeActivity);
		shadowOf(home).clickMenuItem(R.id.search);
		Activity search = next(SearchActivity.class);
		AutoCompleteTextView edit = (AutoCompleteTextView)search.findViewById(R.id.edit);
		// The count is taken before typing, so the later check for asked + 1 proves that exactly
		// one query was sent for "cl".
		int asked = requests("TextSearch=cl&PageIndex=0&PageSize=20&TypeSearch=rss");
		edit.setText("cl");
		assertTrue(AppStart.await(() -> edit.getAdapter() != null, 5000));

		// Club blog (RSS, 3 articles) outnumbers Tour de France (1) yet comes last
		assertEquals(Arrays.asList("Tour de France", "Club blog"), names(edit.getAdapter()));
		assertEquals(asked + 1, requests("TextSearch=cl&PageIndex=0&PageSize=20&TypeSearch=rss"));
		assertTrue(edit.isPopupShowing());

		// The completion popup is a private field of AutoCompleteTextView, read by reflection to
		// reach the rows it shows.
		ListView list = ((ListPopupWindow)ReflectionHelpers.getField(edit, "mPopup")).getListView();
		assertEquals("[Tour de France, 1 article]", AppStart.texts(list.getChildAt(0)).toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity flow = next(FlowActivity.class);
		assertEquals(51, ((Tag)flow.getIntent().getExtras().get("arg0")).id);
		assertTrue(search.isFinishing());
	}

	@Test
	public void voiceFillsTheField() throws Exception {
		Activity search = search();
		// With no speech recognizer registered, the voice button stays hidden.
		assertEquals(View.GONE, search.findViewById(R.id.speak).getVisibility());
		search.finish();

		// Registering a resolver for ACTION_RECOGNIZE_SPEECH makes the button visible when search
		// is opened again; that second search() runs home() anew.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "voice";
		info.activityInfo.name = "voice.Recognizer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
		search = search();
		View speak = search.findViewById(R.id.speak);
		assertEquals(View.VISIBLE, speak.getVisibility());
		speak.performClick();
		Intent asked = shadowOf(search).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());

		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("tour", "tower")));
		// The recognizer's results are returned in order, and the field takes the first one,
		// "tour", not "tower".
		shadowOf(search).receiveResult(asked, Activity.RESULT_OK, heard);
		AutoCompleteTextView edit = (AutoCompleteTextView)search.findViewById(R.id.edit);
		assertEquals("tour", edit.getText().toString());
		assertTrue(AppStart.await(() -> edit.getAdapter() != null, 5000));
		assertEquals(Arrays.asList("ATP Tour", "WTA Tour", "Tour de France"), names(edit.getAdapter()));
	}

	@Test
	public void shortOrChangedTextQueriesNothing() throws Exception {
		Activity search = search();
		AutoCompleteTextView edit = (AutoCompleteTextView)search.findViewById(R.id.edit);
		edit.setText("le");
		assertTrue(AppStart.await(() -> edit.getAdapter() != null, 5000));
		assertEquals(Arrays.asList("Premier League", "Champions League", "EuroLeague"), names(edit.getAdapter()));

		// one character: no query, the list is cleared
		int one = requests("TextSearch=l&");
		edit.setText("l");
		// Waits long enough for a delayed query to have gone out, so the unchanged count shows
		// that none was sent.
		AppStart.settle(1500);
		assertNull(edit.getAdapter());
		assertEquals(one, requests("TextSearch=l&"));

		// typed within the pause: only the last text is queried
		int asked = requests("TextSearch=tr&");
		edit.setText("tr");
		edit.setText("tra");
		assertTrue(AppStart.await(() -> edit.getAdapter() != null, 5000));
		// The trailing '&' keeps "TextSearch=tra&" from matching this count, so an unchanged count
		// shows that "tr" was replaced before its query went out.
		assertEquals(asked, requests("TextSearch=tr&"));
		assertEquals(Arrays.asList("Transfers"), names(edit.getAdapter()));

		// close: clears the text first, then leaves
		search.findViewById(R.id.close).performClick();
		assertEquals("", edit.getText().toString());
		assertFalse(search.isFinishing());
		search.findViewById(R.id.close).performClick();
		assertTrue(search.isFinishing());
	}
}
