/*
 * Drives ShareActivity under Robolectric from three entry points: an article's share button, the
 * settings entry that shares the app, and a bare start with nothing to share to. The first two
 * tests read the chooser dialog's labels through LinkSteps, pick one, then check the intent handed
 * to the chosen package and the template request the server received after a mark. Apps registered
 * with LinkSteps.install before the share screen opens are the ones the chooser can list. The
 * locale test changes a JVM-wide default and restores it afterwards.
 */
package com.solvarex.sportsrep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.solvarex.sportsrep.social.FacebookActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	/** The share button lists the app's own targets with the installed apps; the chosen app gets the article's text from the server's template. */
	@Test
	public void shareAnArticle() throws Exception {
		Activity first = LinkSteps.open();
		LinkSteps.install("org.example.notes", "org.example.notes.Compose", "Notes");
		// Taken before the link is followed, so the later requested(mark, ...) check covers the
		// requests made by the gallery and the share screen.
		int mark = LinkSteps.mark();
		Activity gallery = LinkSteps.link(first, "news?regionid=1&articleid=1014&tagid=-1008");
		gallery.findViewById(R.id.share).performClick();
		// Waits up to 5000 ms for the activity started by the share button.
		Activity share = AppStart.follow(5000);
		assertTrue(share instanceof ShareActivity);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(share.getString(R.string.dialog_share_title), shadowOf(chooser).getTitle().toString());
		List<String> labels = LinkSteps.labels(chooser);
		// The app's own Facebook and Twitter targets and the installed Notes app appear together
		// in one list, in this order.
		assertEquals(Arrays.asList("Facebook", "Notes", "Twitter"), labels);

		// The index is looked up from the label, so the click does not depend on where Notes sits
		// in the list.
		shadowOf(chooser).clickOnItem(labels.indexOf("Notes"));
		Intent sent = LinkSteps.started("org.example.notes");
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Photo gallery: the best shots of the week", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("/a/1014"));
		// An article share asks for the template with ShareType 5 and the article's id; the app
		// share below uses ShareType 6 and sends no id.
		assertTrue(LinkSteps.requested(mark, "/Share/GetTemplate?", "&ShareType=5&", "&ArticleId=1014&"));
		// The screen closes once the chosen app has been started.
		assertTrue(share.isFinishing());
	}

	/** Settings' "Share the app" (no article) offers the social targets only and sends the app's own text; a native Twitter app takes the own Twitter target's place. */
	@Test
	public void shareTheApp() throws Exception {
		Activity settings = SettingsTest.settings();
		LinkSteps.install("org.example.notes", "org.example.notes.Compose", "Notes");
		// An installed app in the com.twitter.android package is what lets the chooser drop the
		// app's own Twitter target; Notes is not offered here, although it is installed.
		LinkSteps.install("com.twitter.android", "com.twitter.android.Compose", "Twitter");
		int mark = LinkSteps.mark();
		assertEquals("Share the app", SettingsTest.pref(settings, "share").getTitle().toString());
		Activity share = SettingsTest.open(settings, "share");
		assertTrue(share instanceof ShareActivity);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		List<String> labels = LinkSteps.labels(chooser);
		assertEquals(Arrays.asList("Facebook", "Twitter"), labels);
		// Both entries would read "Twitter", so the package of item 1 is what shows the chooser
		// kept the installed app rather than the app's own target.
		assertEquals("com.twitter.android", ((android.content.pm.ResolveInfo) chooser.getListView().getAdapter().getItem(1)).activityInfo.packageName);

		shadowOf(chooser).clickOnItem(labels.indexOf("Facebook"));
		// Facebook is one of the app's own targets, so the intent stays in this app's package and
		// names FacebookActivity.
		Intent sent = LinkSteps.started(share.getPackageName());
		assertEquals(FacebookActivity.class.getName(), sent.getComponent().getClassName());
		assertEquals("Sports news on your phone", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("/app.html"));
		assertTrue(LinkSteps.requested(mark, "/Share/GetTemplate?", "&ShareType=6&"));
		// Checking for the bare "ArticleId=" catches the parameter in any position, not only with
		// a leading "&".
		assertFalse(LinkSteps.requested(mark, "/Share/GetTemplate?", "ArticleId="));
	}

	/** With nothing to share to (Chinese locale, neither WeChat nor Weibo installed), a toast says so and the screen closes. */
	@Test
	public void noAppToShareTo() throws Exception {
		LinkSteps.open();
		// Locale.getDefault is shared by the whole JVM, so the old value is restored in finally
		// even if an assertion fails.
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			// Started with no extras, as for the app share.
			Activity share = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class));
			assertEquals("No application found for this action.", ShadowToast.getTextOfLatestToast());
			assertTrue(share.isFinishing());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
