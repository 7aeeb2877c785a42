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

	/** J26: the slideshow button of the Photos topic shows its pictures one after another, with the screen kept on. */
	@Test
	public void slideshowOfPhotosTopic() throws Exception {
		Activity flow = LinkSteps.link(LinkSteps.open(), "flow?regionid=1&tagid=-1008");
		assertTrue(flow instanceof FlowActivity);
		AppStart.settle(1000);
		shadowOf(flow).clickMenuItem(R.id.slideshow);
		Activity show = AppStart.follow(5000);
		assertTrue(show instanceof SlideShowActivity);
		View decor = show.getWindow().getDecorView();
		assertTrue(AppStart.await(() -> AppStart.texts(decor).contains("Baseline"), 5000));
		assertTrue(AppStart.await(() -> AppStart.texts(decor).contains("First laps"), 10000));
		assertTrue(AppStart.await(() -> AppStart.texts(decor).contains("Baseline"), 10000));
		assertTrue(decor.getKeepScreenOn() || decor.findViewById(android.R.id.content).getKeepScreenOn()
				|| (show.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}
}
