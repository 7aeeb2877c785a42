/*
 * Checks the tutorial overlays: the one opened by home's edit menu, then each of types 1 to 4
 * started directly with its extras. For each overlay the test compares the shown text, taps it and
 * checks that it closes and what it starts next. Only the cloud type passes its tag on to
 * CloudActivity.
 */
package com.solvarex.sportsrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import com.solvarex.sportsrep.cms.Tag;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appstart.AppStart;

/** Tutorial overlays. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

	@Test
	public void homeEditTutorialClosesOnATap() throws Exception {
		// The edit menu item on home opens the edit tutorial.
		shadowOf(SearchTest.home()).clickMenuItem(R.id.edit);
		TutorialActivity tutorial = SearchTest.next(TutorialActivity.class);
		assertEquals(Arrays.asList("Long-press a topic to move it, resize it or remove it."),
				AppStart.texts(tutorial.findViewById(R.id.tutorial)));
		tutorial.findViewById(R.id.tutorial).performClick();
		assertTrue(tutorial.isFinishing());
	}

	/** Types 1-4 as Home, the flow and the article start them (extras arg0 = type, arg1 = the flow's tag). */
	@Test
	public void eachTypeShowsItsOverlayAndATapCloses() throws Exception {
		AppStart.server();
		Application app = RuntimeEnvironment.getApplication();
		// Index 0 is null so that each type can index the array directly, from 1 to 4.
		String[] texts = { null, "Your reading profile is ready: open your profile to see your interests.",
				"Tap Tag Cloud\u2122 to explore the topics of an article.",
				"The bar under each article shows how well it matches your interests.",
				"Swipe left or right to read the next article." };
		for (int type = 1; type <= 4; type++) {
			Intent intent = new Intent(app, TutorialActivity.class).putExtra("arg0", type);
			// The cloud overlay needs the flow's tag as arg1; tag 12 is made here so its id can be
			// checked in the next intent.
			if (type == TutorialActivity.LIST_CLOUD)
				intent.putExtra("arg1", Tag.makeTag(app, 12, "Premier League", null));
			Activity tutorial = AppStart.start(intent);
			assertEquals(Arrays.asList(texts[type]), AppStart.texts(tutorial.findViewById(R.id.tutorial)));
			if (type == TutorialActivity.LIST_TRAINED)
				for (int i = 0; i < 4; i++)
					assertEquals((i + 1) * 2500, ((ImageView)tutorial.findViewById(R.id.interest1 + i)).getDrawable().getLevel());
			tutorial.findViewById(R.id.tutorial).performClick();
			assertTrue(tutorial.isFinishing());
			// Read after the tap; every type except the cloud one must start nothing.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (type == TutorialActivity.LIST_CLOUD) {
				assertEquals(CloudActivity.class.getName(), next.getComponent().getClassName());
				assertEquals(12, ((Tag)next.getExtras().get("arg0")).id);
			} else {
				assertNull(next);
			}
		}
	}
}
