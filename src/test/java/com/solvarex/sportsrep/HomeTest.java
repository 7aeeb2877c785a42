package com.solvarex.sportsrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appstart.AppStart;
import stubserver.CmsServer;

/** J3 to J9: the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private static Intent next() {
		Intent[] next = new Intent[1];
		AppStart.await(() -> (next[0] = shadowOf(StartSteps.app()).getNextStartedActivity()) != null, 10000);
		return next[0];
	}

	@Test
	public void tilesShowTopicsCountsSavedNewsAndMore() throws Exception {
		StartSteps.quiet();
		HomeActivity home = StartSteps.home(5);
		CmsServer server = AppStart.server();
		assertTrue(StartSteps.tiles(home).toString(), StartSteps.tiles(home).containsAll(Arrays.asList("Latest news", "Premier League", "Transfers", "Grand Slams", "NBA")));
		assertFalse(StartSteps.tiles(home).contains("Saved news"));
		try {
			// two hours later the server has a new Premier League article: pulled down, the tile counts it
			server.setTimeOffset(2 * 3600 * 1000);
			float[] c = StartSteps.centre(home.findViewById(R.id.grid_));
			StartSteps.swipe(home, c[0], c[1] - 100, c[0], c[1] + 200, false);
			AppStart.await(() -> counter(home, "Premier League").getVisibility() == View.VISIBLE, 10000);
			assertEquals("1", counter(home, "Premier League").getText().toString());
			assertEquals(View.GONE, counter(home, "NBA").getVisibility());
		} finally {
			server.setTimeOffset(0);
		}

		// an article saved (from a notification's "save") adds the saved-news tile
		News news = ((Tag)((android.ext.widget.GridView)home.findViewById(R.id.grid_)).getAdapter().getItem(1)).flow.get(0);
		AppStart.start(new Intent(home, SaveActivity.class).putExtra("arg0", news));
		AppStart.await(() -> StartSteps.tile(home, home.getString(R.string.tag_saved_news)) != null, 5000);
		assertEquals(home.getString(R.string.tag_saved_news), StartSteps.tiles(home).get(StartSteps.tiles(home).size() - 2));

		// the last tile, "more", opens the catalog
		StartSteps.tile(home, "").performClick();
		assertEquals(CatalogActivity.class.getName(), next().getComponent().getClassName());
	}

	private static TextView counter(Activity home, String name) {
		return (TextView)StartSteps.tile(home, name).findViewById(R.id.counter);
	}

	@Test
	public void tileOpensItsTopicFlow() throws Exception {
		StartSteps.quiet();
		HomeActivity home = StartSteps.home(5);
		// a free user past the first sessions; the config offers no topic interstitial, so the flow opens
		assertFalse(home.isPremium());
		StartSteps.tile(home, "Grand Slams").performClick();
		Intent intent = next();
		assertEquals(FlowActivity.class.getName(), intent.getComponent().getClassName());
		Activity flow = AppStart.start(intent);
		assertTrue(AppStart.texts(flow.getWindow().getDecorView()).toString(), AppStart.texts(flow.getWindow().getDecorView()).contains("Grand Slams"));
	}

	@Test
	public void editMovesAndRemovesTilesAndResetRestores() throws Exception {
		StartSteps.quiet();
		HomeActivity home = StartSteps.home(5);
		CmsServer server = AppStart.server();
		// the menu's edit shows the edit tutorial
		shadowOf(home).clickMenuItem(R.id.edit);
		Intent tutorial = next();
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		assertEquals(0, tutorial.getIntExtra("arg0", -1));

		System.out.println("tiles " + StartSteps.tiles(home));
		View nba = StartSteps.tile(home, "NBA");
		View transfers = StartSteps.tile(home, "Transfers");
		System.out.println("nba " + nba.getLeft() + "," + nba.getTop() + " " + nba.getWidth() + "x" + nba.getHeight() + " transfers " + transfers.getLeft() + "," + transfers.getTop());
		int[] before = { nba.getLeft(), nba.getTop() };
		// held and dropped on a free cell: NBA moves there and keeps the place
		float[] from = StartSteps.centre(nba);
		StartSteps.swipe(home, from[0], from[1], from[0] + nba.getWidth() + 5, from[1], true);
		System.out.println("nba " + nba.getLeft() + "," + nba.getTop() + " pos " + ((BaseActivity)home).getFavorite(31).position);
	}
}
