/*
 * Checks the app's advert slots: the adverts of a session on the splash, home banner, topic
 * interstitial and flow list; the waterfall in HomeActivity.setupAdvert; premium users getting no
 * adverts; and the link handling of GenericAdvertView's web client. adverts keeps only the view
 * texts that start with "Test advert", which is how the test network's adverts read, and shows
 * applies that filter to a whole activity. ad and list build the Advert lists passed to
 * setupAdvert. After each test, noAdverts switches server adverts off and empties API's static
 * ADVERTS list.
 */
package com.solvarex.sportsrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.solvarex.sportsrep.advert.AdvertView;
import com.solvarex.sportsrep.advert.GenericAdvertView;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Advert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import appstart.AppStart;
import stubserver.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class AdvertTest {

	/**
	 * ADVERTS is static and outlasts the test, so it is replaced with an empty list for the tests
	 * that follow.
	 */
	@After
	public void noAdverts() throws Exception {
		AppStart.server().setAdverts(false);
		ReflectionHelpers.setStaticField(API.class, "ADVERTS", new ArrayList<Advert>());
	}

	/**
	 * Keeps the order in which AppStart.texts returns the texts; texts from other views are
	 * dropped.
	 */
	static List<String> adverts(View view) {
		List<String> texts = new ArrayList<String>();
		for (String text : AppStart.texts(view))
			if (text.startsWith("Test advert"))
				texts.add(text);
		return texts;
	}

	static boolean shows(Activity activity, String text) {
		return adverts(activity.getWindow().getDecorView()).contains(text);
	}

	// The session's adverts (splash, home banner, topic interstitial, list banner), each slot's waterfall passing over the unknown network 98 to the test network 99
	@Test
	public void sessionAdvertsFillTheSplashHomeAndFlowSlots() throws Exception {
		CmsServer server = StartSteps.coldStart();
		// Adverts are switched on after the cold start and before the launcher start below.
		server.setAdverts(true);
		FlowSteps.connected();
		StartSteps.quiet();
		StartSteps.returning(5);
		Activity splash = AppStart.start(AppStart.launcherIntent());
		assertTrue(AppStart.await(() -> shows(splash, "Test advert Full-99"), 10000));
		HomeActivity home = (HomeActivity)AppStart.follow(15000);
		// The banner must hold exactly one advert, from network 99 for the BottomHome slot.
		assertTrue(AppStart.await(() -> adverts(home.findViewById(R.id.banner)).equals(Arrays.asList("Test advert BottomHome-99")), 10000));
		// the topic opens behind its interstitial, which closes itself after 5 s
		Activity interstitial = FlowSteps.tile(home, "Latest news");
		assertEquals(InterstitialActivity.class, interstitial.getClass());
		assertTrue(AppStart.await(() -> shows(interstitial, "Test advert FlowInterstitial-99"), 10000));
		Activity flow = AppStart.follow(15000);
		assertEquals(FlowActivity.class, flow.getClass());
		assertTrue(AppStart.await(() -> shows(flow, "Test advert Bottom-99"), 10000));
		// Only the list banner counts here; the interstitial's advert must not appear in the flow.
		assertEquals(1, adverts(flow.getWindow().getDecorView()).size());
	}

	// The first network that loads is shown and the later ones are never asked; when all fail nothing is shown
	@Test
	public void waterfallOrderAndFallBack() throws Exception {
		HomeActivity home = FlowSteps.home();
		ViewGroup banner = (ViewGroup)home.findViewById(R.id.banner);
		// Trace: network 98 ("a") fails, the first 99 entry ("b") loads and is shown, and the
		// second 99 entry ("c") is never asked; true means the slot was set up.
		assertTrue(home.setupAdvert(R.id.banner, list(ad(98, "a"), ad(99, "b"), ad(99, "c")), null, false));
		assertTrue(AppStart.await(() -> adverts(banner).equals(Arrays.asList("Test advert b")), 5000));
		// info1 carries the adspace string that ad passed in, so "b" identifies the entry that
		// won.
		assertEquals("b", home.getAdvert().info1);
		// an unknown network and a network whose class cannot be made both fail; the shown advert goes
		assertTrue(home.setupAdvert(R.id.banner, list(ad(98, "d"), ad(AdvertView.LIGATUS, "e")), null, false));
		assertTrue(AppStart.await(() -> adverts(banner).isEmpty() && home.getAdvert() == null, 5000));
	}

	// Premium (the first 3 sessions, the first after an update, a purchase) removes every advert
	@Test
	public void premiumUsersSeeNoAdverts() throws Exception {
		HomeActivity home = FlowSteps.home();
		ViewGroup banner = (ViewGroup)home.findViewById(R.id.banner);
		assertTrue(home.setupAdvert(R.id.banner, list(ad(99, "free")), null, false));
		assertTrue(AppStart.await(() -> adverts(banner).equals(Arrays.asList("Test advert free")), 5000));
		SharedPreferences sessions = Preferences.getSharedPreferences(home, HomeActivity.class);
		// A session count of 3 still counts as premium: setupAdvert returns false, and the banner
		// is emptied at once.
		sessions.edit().putInt("sessions", 3).commit();
		assertFalse(home.setupAdvert(R.id.banner, list(ad(99, "third")), null, false));
		assertTrue(adverts(banner).isEmpty());
		// At 9 sessions the count alone no longer gives premium, so the update flag is what
		// refuses the advert.
		sessions.edit().putInt("sessions", 9).putBoolean("update", true).commit();
		assertFalse(home.setupAdvert(R.id.banner, list(ad(99, "update")), null, false));
		// Clears the flag so that only the purchase decides the next case.
		sessions.edit().putBoolean("update", false).commit();
		try {
			SubscriptionTest.purchased("premium");
			assertFalse(home.setupAdvert(R.id.banner, list(ad(99, "paid")), null, false));
			// The native advert path (network 46) is refused for premium users as well.
			assertFalse(home.setupNativeAd(new ArrayList<>(), list(ad(46, "native"))));
		} finally {
			// Resets the purchase so that later tests do not run as premium.
			SubscriptionTest.purchased(null);
		}
		// After settling, nothing may have appeared late from the refused requests.
		AppStart.settle(200);
		assertTrue(adverts(banner).isEmpty());
		assertNull(home.getAdvert());
	}

	// A generic advert's page that fetches a script or a style sheet once loaded stays; a page it opens goes to the browser
	@Test
	public void loadedAdvertPageKeepsItsScriptsAndStyles() throws Exception {
		HomeActivity home = FlowSteps.home();
		FrameLayout slot = new FrameLayout(home);
		new GenericAdvertView(home).attach(slot);
		WebView page = (WebView)slot.getChildAt(0);
		WebViewClient client = shadowOf(page).getWebViewClient();
		while (shadowOf(home.getApplication()).getNextStartedActivity() != null);
		// Starting and finishing a.html marks the page as loaded; after that, the .js and .css
		// resources start nothing, while an .html resource starts an activity whose data is that
		// URL.
		client.onPageStarted(page, "http://ads.test/a.html", null);
		client.onPageFinished(page, "http://ads.test/a.html");
		client.onLoadResource(page, "http://ads.test/app.js");
		client.onLoadResource(page, "http://ads.test/style.css");
		assertNull(shadowOf(home.getApplication()).getNextStartedActivity());
		client.onLoadResource(page, "http://ads.test/offer.html");
		assertEquals("http://ads.test/offer.html", shadowOf(home.getApplication()).getNextStartedActivity().getDataString());
	}

	/**
	 * The test network shows "Test advert " followed by the adspace, e.g. ad(99, "b") appears as
	 * "Test advert b".
	 */
	static Advert ad(int id, String adspace) {
		return Advert.makeAdvert(id, "BottomHome", adspace, null);
	}

	/**
	 * Returns an ArrayList because setupAdvert is called with one.
	 */
	static ArrayList<Advert> list(Advert... adverts) {
		ArrayList<Advert> list = new ArrayList<Advert>();
		Collections.addAll(list, adverts);
		return list;
	}
}
