/*
 * Checks, under Robolectric, that an RSS address opened from the browser reaches RSSReader. A
 * known feed is handed to FlowActivity, which shows its entries, and the reader closes. An address
 * that is not a feed gets an error toast, the reader closes, and no further screen is started.
 */
package com.solvarex.sportsrep.social;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.solvarex.sportsrep.FlowActivity;
import com.solvarex.sportsrep.LinkSteps;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class RSSReaderTest {

	/** The screen the system picks for a feed address opened in the browser. */
	private static Activity view(String address) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(address), "application/rss+xml")
				.addCategory(Intent.CATEGORY_BROWSABLE);
		// The view intent is resolved through the package manager, as the system would resolve it.
		// If no activity declares it, resolveActivity gives null and the test stops here with a
		// NullPointerException.
		intent.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.getComponentName());
		return AppStart.start(intent);
	}

	/** A feed opened from the browser shows its flow; an address that is not a known feed shows the error and closes. */
	@Test
	public void feedOpensItsFlow() throws Exception {
		LinkSteps.open();
		int mark = LinkSteps.mark();
		Activity reader = view("http://blog.example/feed.xml");
		assertTrue(reader instanceof RSSReader);
		Activity flow = AppStart.follow(8000);
		assertTrue(flow instanceof FlowActivity);
		assertTrue(LinkSteps.requested(mark, "/Search/GetTags?", "TypeSearch=rss"));
		assertTrue(AppStart.await(() -> AppStart.texts(flow.getWindow().getDecorView())
				.containsAll(Arrays.asList("Club blog", "Matchday programme now online")), 5000));
		assertTrue(reader.isFinishing());

		Activity page = view("http://blog.example/about.html");
		assertTrue(AppStart.await(page::isFinishing, 5000));
		assertEquals("http://blog.example/about.html is not a valid RSS feed", ShadowToast.getTextOfLatestToast());
		// No activity was started for the rejected address, so the reader closed without handing
		// anything on.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
