/*
 * Opens the Photos topic's flow from a link, starts the slideshow from its menu and waits for the
 * picture captions to change, then checks that the window keeps the screen on.
 */
package com.solvarex.sportsrep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class SlideShowActivityTest {

	/** The slideshow button of the Photos topic shows its pictures one after another, with the screen kept on. */
	@Test
	public void slideshowOfPhotosTopic() throws Exception {
		Activity flow = LinkSteps.link(LinkSteps.open(), "flow?regionid=1&tagid=-1008");
		assertTrue(flow instanceof FlowActivity);
		// Waits for the article to be listed, so the slideshow starts from a loaded topic.
		assertTrue(AppStart.await(() -> AppStart.texts(flow.getWindow().getDecorView()).contains("Photo gallery: the best shots of the week"), 5000));
		shadowOf(flow).clickMenuItem(R.id.slideshow);
		Activity show = AppStart.follow(5000);
		assertTrue(show instanceof SlideShowActivity);
		View decor = show.getWindow().getDecorView();
		assertTrue(AppStart.await(() -> AppStart.texts(decor).contains("Baseline"), 5000));
		// The longer timeouts leave room for the interval between pictures; seeing "Baseline"
		// again after "First laps" shows the show comes back to its first picture.
		assertTrue(AppStart.await(() -> AppStart.texts(decor).contains("First laps"), 10000));
		assertTrue(AppStart.await(() -> AppStart.texts(decor).contains("Baseline"), 10000));
		assertTrue(decor.getKeepScreenOn());
	}
}
