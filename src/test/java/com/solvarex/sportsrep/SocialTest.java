/*
 * Turns the social plugins on, follows the Facebook topic from the catalog's Social tab and checks
 * that the flow opened for it lists posts from the home feed given by system properties. Home is
 * paused while the catalog is in front and resumed after back, as when the user returns to it.
 */
package com.solvarex.sportsrep;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.solvarex.sportsrep.social.SocialPlugins;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appstart.AppStart;

/** Social timelines as topics. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	/** With the social topics on, the catalog offers Facebook and Twitter; Facebook, followed, lists the user's home feed. */
	@Test
	public void facebookTopicListsTheHomeFeed() throws Exception {
		// System properties outlive the test, so both are cleared in finally.
		System.setProperty("stubs.facebook.id", "fb-77");
		System.setProperty("stubs.facebook.home", "stubs/sdk/com/facebook/android/home.json");
		try {
			SocialPlugins.setEnabled(RuntimeEnvironment.getApplication(), true);
			HomeActivity home = FlowSteps.home();
			CatalogActivity catalog = CatalogTest.catalog(home);
			// Pausing home while the catalog covers it and resuming it after back mirrors a real
			// return to home.
			InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
			FlowSteps.click(CatalogTest.find(catalog.findViewById(R.id.tabs), "Social"));
			// The third child of the categories view is taken as the Social tab's grid.
			GridView social = (GridView)((ViewGroup)catalog.findViewById(R.id.categories)).getChildAt(2);
			assertTrue(AppStart.await(() -> AppStart.texts(social).containsAll(Arrays.asList("Facebook", "Twitter")), 3000));
			// Tapping the tile toggles it; checked means the topic is now followed.
			assertTrue(CatalogTest.tap(social, "Facebook").isChecked());
			catalog.onBackPressed();
			InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);

			Activity flow = CatalogTest.open(home, -1011, FlowActivity.class);
			// The longer timeout leaves room for the feed to load.
			assertTrue(AppStart.await(() -> AppStart.texts(flow.getWindow().getDecorView())
					.containsAll(Arrays.asList("Dana Fox via Sportsrep", "Derby day", "City FC", "Cup draw announced")), 10000));
		} finally {
			System.clearProperty("stubs.facebook.id");
			System.clearProperty("stubs.facebook.home");
		}
	}
}
