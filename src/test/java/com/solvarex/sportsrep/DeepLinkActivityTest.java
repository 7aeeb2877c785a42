package com.solvarex.sportsrep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.stats.Stats;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {

	/** Shared links open a topic's flow or an article on their screens; a link of another region is refused. */
	@Test
	public void openSharedLinks() throws Exception {
		Activity first = LinkSteps.open();
		Activity flow = LinkSteps.link(first, "flow?regionid=1&tagid=12&tagname=Premier%20League&source=share");
		assertTrue(flow instanceof FlowActivity);
		assertTrue(AppStart.await(() -> AppStart.texts(flow.getWindow().getDecorView())
				.containsAll(Arrays.asList("Premier League", "Manager: we still believe")), 5000));

		Activity news = LinkSteps.link(first, "news?regionid=1&articleid=1012&tagid=12&tagname=Premier%20League&source=share");
		assertTrue(news instanceof NewsActivity);
		assertTrue(AppStart.await(() -> AppStart.texts(news.getWindow().getDecorView()).contains("Striker completes move across the city"), 5000));

		Activity refused = LinkSteps.link(first, "news?regionid=3&articleid=1023&tagid=21&tagname=Grand%20Slams");
		assertNull(refused);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(first.getString(R.string.invalid_region), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The app's own link of a topic (as beamed) leads back to it; on a cold start it goes through the splash screen. */
	@Test
	public void ownLinkOnColdStart() throws Exception {
		Activity first = LinkSteps.open();
		Tag tag = Tag.makeTag(first, 12, "Premier League", null);
		String link = DeepLinkActivity.getUri(first, tag, null, "beam").toString();
		assertTrue(link.startsWith(first.getString(R.string.app_scheme) + "://flow?"));

		// the process is gone and the app was left half an hour ago
		ReflectionHelpers.setStaticField(Stats.class, "m_count", 0);
		ReflectionHelpers.setStaticField(Stats.class, "m_stopTime", System.currentTimeMillis() - 30 * 60000);
		Activity splash = LinkSteps.link(first, link.substring(link.indexOf("://") + 3));
		assertTrue(splash instanceof SplashActivity);
		Activity flow = AppStart.follow(8000);
		assertTrue(flow instanceof FlowActivity);
		assertTrue(AppStart.await(() -> AppStart.texts(flow.getWindow().getDecorView()).contains("Manager: we still believe"), 5000));
	}
}
