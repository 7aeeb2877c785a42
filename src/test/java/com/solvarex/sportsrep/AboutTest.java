/*
 * Drives the About, Help and Debug screens reached from the settings under Robolectric, and checks
 * the intents, dialogs, toasts, preferences and server requests they produce. find searches a view
 * tree for a view of a given type, page uses it to read the URL loaded into the latest alert
 * dialog's WebView, and tapLogo clicks the logo a given number of times. Three of the tests set
 * the "debug" preference to true before opening a screen.
 */
package com.solvarex.sportsrep;

import static com.solvarex.sportsrep.SettingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.ext.preference.Preferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	/**
	 * Searches depth-first in pre-order: the view itself wins if it matches, then each child
	 * subtree in index order; returns the first match, or null when the tree holds none.
	 */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		// The instanceof check sits in the loop condition, so a leaf view ends the loop at once
		// without a cast.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	static String page() {
		// Expects a dialog with a WebView to be showing, and returns the last URL its shadow
		// recorded as loaded.
		return shadowOf(find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
	}

	static void tapLogo(Activity about, int times) {
		for (int i = 0; i < times; i++)
			about.findViewById(R.id.logo).performClick();
		// Settles once after the whole series of clicks, not after each one.
		AppStart.settle(100);
	}

	@Test
	public void aboutVersionContactLicencesTermsDebug() throws Exception {
		Activity about = open(settings(), "about");
		assertTrue(AppStart.texts(about.getWindow().getDecorView()).contains("1.0"));
		about.findViewById(R.id.contact).performClick();
		choose("Write to the editors");
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:contact@example.org", mail.getDataString());
		// The mail body must name the edition that belongs to the current region id.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Edition: " + region(com.solvarex.sportsrep.cms.API.getRegionId())));
		about.findViewById(R.id.licenses).performClick();
		assertEquals("file:///android_asset/licenses.html", page());
		about.findViewById(R.id.cgu).performClick();
		assertEquals(server.getBaseUrl() + "/terms.html", page());
		// With debug off, five logo taps bring up the password dialog instead of a toggle toast.
		tapLogo(about, 5);
		AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Debug mode", shadowOf(password).getTitle());
		find(password.getWindow().getDecorView(), EditText.class).setText("guess");
		password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.settle(100);
		assertEquals("Invalid password", ShadowToast.getTextOfLatestToast());
		// A default of false means that a missing key also passes as off.
		assertFalse(Preferences.getSharedPreferences(about).getBoolean("debug", false));
	}

	// With debug on, the fifth tap turns it off
	@Test
	public void fifthTapTurnsDebugOff() throws Exception {
		Preferences.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("debug", true).commit();
		Activity about = open(settings(), "about");
		tapLogo(about, 4);
		// Four taps are not enough: no toast at all may have appeared so far in this test.
		assertNull(ShadowToast.getTextOfLatestToast());
		tapLogo(about, 1);
		assertEquals("Debug mode: OFF", ShadowToast.getTextOfLatestToast());
		// The default here is true, so the check fails if the key is removed rather than written
		// as false.
		assertFalse(Preferences.getSharedPreferences(about).getBoolean("debug", true));
	}

	@Test
	public void helpAndDebugTools() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Preferences.getSharedPreferences(app).edit().putBoolean("debug", true).commit();
		Activity settings = settings();
		Activity help = open(settings, "help");
		tap(help, "faq");
		assertEquals("FAQs", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		tap(help, "feedback");
		Intent feedback = shadowOf(app).getNextStartedActivity();
		assertEquals(server.getBaseUrl() + "/terms.html", feedback.getDataString());
		help.finish();
		Activity debug = open(settings, "debug");
		tap(debug, "tagnav_train");
		// Training runs in the background, so the test polls for up to 10000 ms for the dialog
		// title.
		assertTrue(AppStart.await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals("Profile training"), 10000));
		assertTrue(requested("GET /Flow/GetArticles", "PageSize=500"));
		tap(debug, "tagnav_clear");
		assertEquals("0 articles read", pref(debug, "tagnav_clear").getSummary());
	}

	// Resetting the tutorials restarts the app
	@Test
	public void resetTutorialsRestarts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Preferences.getSharedPreferences(app).edit().putBoolean("debug", true).commit();
		Activity debug = open(settings(), "debug");
		// Counts GetConfig requests before the tap, so that exactly one more can be required after
		// the restart.
		int configs = (int) server.getRequests().stream().filter(r -> r.startsWith("GET /Config/GetConfig")).count();
		tap(debug, "tutorials");
		Activity home = AppStart.follow(10000);
		assertEquals("reset", home.getIntent().getStringExtra("arg0"));
		assertEquals(configs + 1, server.getRequests().stream().filter(r -> r.startsWith("GET /Config/GetConfig")).count());
		// After the reset restart, the session counter is 1 and the flow tutorial flag is false.
		assertEquals(1, Preferences.getSharedPreferences(app, HomeActivity.class).getInt("sessions", 0));
		assertFalse(Preferences.getSharedPreferences(app, FlowActivity.class).getBoolean("tutorial", true));
	}
}
