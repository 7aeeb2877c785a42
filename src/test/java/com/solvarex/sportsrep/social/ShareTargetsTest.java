/*
 * Drives the article gallery's share button through the chooser dialog into each of the app's own
 * share targets. Facebook posts and closes. Twitter first reports a missing session, then fails to
 * connect. In Chinese, WeChat and Weibo each close once their app answers. shareWith is the common
 * path: click share, pick a label in the chooser, then build the started screen. JVM-wide settings
 * are restored in finally blocks.
 */
package com.solvarex.sportsrep.social;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.solvarex.sportsrep.LinkSteps;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.wxapi.WXEntryActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class ShareTargetsTest {

	/** Shares the gallery's article with the chooser's target of that label; the target's screen, started. */
	@SuppressWarnings("unchecked")
	private static ActivityController<Activity> shareWith(Activity gallery, String label) throws Exception {
		gallery.findViewById(R.id.share).performClick();
		AppStart.follow(5000);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(LinkSteps.labels(chooser).indexOf(label));
		Intent target = LinkSteps.started(gallery.getPackageName());
		// Robolectric only records started intents, so the target's screen is built from that
		// intent here. setup takes it through create, start and resume before it is returned.
		return Robolectric.buildActivity((Class<Activity>) Class.forName(target.getComponent().getClassName()), target).setup();
	}

	private static Activity gallery() throws Exception {
		return LinkSteps.link(LinkSteps.open(), "news?regionid=1&articleid=1014&tagid=-1008");
	}

	/** The own Facebook target posts the article with the feed dialog; the own Twitter target asks for a login, which goes to Twitter (refused here). */
	@Test
	public void facebookAndTwitter() throws Exception {
		Activity gallery = gallery();
		// The Facebook stub signs a user in only while this id is set, and the feed dialog posts
		// only when signed in.
		System.setProperty("stubs.facebook.id", "4242");
		try {
			Activity facebook = shareWith(gallery, "Facebook").get();
			assertTrue(AppStart.await(facebook::isFinishing, 5000));
			assertEquals(facebook.getString(R.string.fb_published), ShadowToast.getTextOfLatestToast());
		} finally {
			System.clearProperty("stubs.facebook.id");
		}

		Activity twitter = shareWith(gallery, "Twitter").get();
		twitter.findViewById(R.id.connect).performClick();
		// With no session and no credentials entered yet, connect reports the session error.
		assertEquals(twitter.getString(R.string.twitter_session_error), ShadowToast.getTextOfLatestToast());
		((EditText) twitter.findViewById(R.id.username)).setText("fan");
		((EditText) twitter.findViewById(R.id.password)).setText("secret");
		// Twitter's own server is not faked: its address goes through the stand-in, which refuses it
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(AppStart.server().getPort()));
		try {
			twitter.findViewById(R.id.connect).performClick();
			// Allows up to 10 s for the refused connection to show as a dialog. A dialog with any
			// other message does not pass.
			assertTrue(AppStart.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& twitter.getString(R.string.twitter_connect_error).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
		// The Twitter screen stays open after the failed login.
		assertFalse(twitter.isFinishing());
	}

	/** In Chinese, the own targets are WeChat, its Moments and Weibo (both apps installed); each sends through its app and closes on the app's answer. */
	@Test
	public void weChatAndWeibo() throws Exception {
		Locale locale = Locale.getDefault();
		try {
			// Locale.setDefault is JVM-wide, so it is set before the gallery opens and restored in
			// finally, keeping other tests in the default locale.
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			Activity gallery = gallery();
			// Both apps are installed before share is clicked, and the chooser is then expected to
			// offer exactly these three targets, in this order.
			LinkSteps.install("com.tencent.mm", null, null);
			LinkSteps.install("com.sina.weibo", null, null);
			gallery.findViewById(R.id.share).performClick();
			AppStart.follow(5000);
			List<String> labels = LinkSteps.labels(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(Arrays.asList("WeChat", "WeChat Moments", "Weibo"), labels);
			// Dismissed so that shareWith's click opens a fresh chooser, which becomes the latest
			// dialog it reads.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();

			Activity weChat = shareWith(gallery, "WeChat").get();
			// The WeChat screen finishes right after handing the article on; the app's reply
			// arrives separately, through WXEntryActivity.
			assertTrue(weChat.isFinishing());
			// The reply carries a non-zero errCode with an errStr. The entry screen is expected to
			// show that errStr as a toast and close.
			Activity answer = Robolectric.buildActivity(WXEntryActivity.class,
					new Intent().putExtra("errCode", -3).putExtra("errStr", "Sending failed")).setup().get();
			assertTrue(answer.isFinishing());
			assertEquals("Sending failed", ShadowToast.getTextOfLatestToast());

			ActivityController<Activity> weibo = shareWith(gallery, "Weibo");
			assertFalse(weibo.get().isFinishing());
			// Unlike WeChat, Weibo's reply comes back to the same screen as a new intent. errCode
			// 0 there closes it.
			weibo.newIntent(new Intent("com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY").putExtra("errCode", 0));
			assertTrue(weibo.get().isFinishing());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
