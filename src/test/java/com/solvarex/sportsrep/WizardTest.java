/*
 * Robolectric tests drive the first-run wizard from a cold start against the stub CMS server. Each
 * test launches the launcher intent and takes each newly started activity with AppStart.follow,
 * then pages the slider, ticks topics in the grid and leaves by Done or Skip. The grid fills from
 * the server after the activity starts, so every test reaches it through topics(), which waits for
 * both data and laid-out cells. Assertions cover the requests sent, the hint toast, the home
 * tiles, the stored favorites and whether WizardActivity.isPending still reports the wizard as
 * due.
 */
package com.solvarex.sportsrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.ext.widget.ViewSlider;
import android.widget.CheckedTextView;
import android.widget.GridView;

import com.solvarex.sportsrep.db.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import appstart.AppStart;
import stubserver.CmsServer;

/** The first run's wizard. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

	/**
	 * Waits up to 10 s for adapter items and for child views, because tap and the checkbox
	 * assertions read grid.getChildAt, which gives null until layout has made the cells.
	 */
	private static GridView topics(Activity wizard) {
		GridView grid = (GridView)wizard.findViewById(R.id.results);
		AppStart.await(() -> grid.getCount() > 0 && grid.getChildCount() > 0, 10000);
		return grid;
	}

	private static void tap(GridView grid, int position) {
		// Passes the cell view, its position and the adapter's id, as a real tap would, so the
		// grid's item click listener gets the same arguments.
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
	}

	@Test
	public void pageThroughPickTopicsAndDone() throws Exception {
		CmsServer server = StartSteps.coldStart();
		AppStart.start(AppStart.launcherIntent());
		Activity wizard = AppStart.follow(20000);
		ViewSlider slider = (ViewSlider)wizard.findViewById(R.id.slider);
		// After the click on the i-th button the slider must show page i + 1; for example the
		// third button (i = 2) must leave index 3. The 300 ms settle lets the slide finish before
		// the index is read.
		int[] buttons = { R.id.swipe1, R.id.swipe2, R.id.swipe3, R.id.swipe4 };
		for (int i = 0; i < buttons.length; i++) {
			wizard.findViewById(buttons[i]).performClick();
			AppStart.settle(300);
			assertEquals(i + 1, slider.getCurrentViewIndex());
		}

		// the wizard topics of the server (GetTopTags type 7), none picked yet
		GridView grid = topics(wizard);
		// Checks the exact query the wizard sent for its topic grid, including TopType=7 and the
		// region and package ids.
		assertTrue(server.getRequests().toString().contains("/Search/GetTopTags?Version=104&PackageId=100&RegionId=1&TopType=7"));
		assertEquals(7, grid.getCount());
		assertEquals("Premier League", grid.getItemAtPosition(0).toString());
		assertFalse(((CheckedTextView)grid.getChildAt(0).findViewById(R.id.check)).isChecked());

		// Done with nothing picked: a hint, and the wizard stays
		wizard.findViewById(R.id.done).performClick();
		assertEquals(wizard.getString(R.string.wizard_help), ShadowToast.getTextOfLatestToast());
		// peekNextStartedActivity leaves the start queue untouched, so a null here proves that
		// Done started nothing.
		assertNull(shadowOf(StartSteps.app()).peekNextStartedActivity());
		assertFalse(wizard.isFinishing());

		// pick one: ticked and followed on the server; Done opens home with it alone
		tap(grid, 0);
		assertTrue(((CheckedTextView)grid.getChildAt(0).findViewById(R.id.check)).isChecked());
		// The follow request is sent in the background, so the test waits for the SaveTag call
		// before it checks its TagId parameter.
		AppStart.await(() -> server.getRequests().toString().contains("/Flow/SaveTag?"), 5000);
		assertTrue(server.getRequests().toString().contains("TagId=12"));
		wizard.findViewById(R.id.done).performClick();
		Activity home = AppStart.follow(20000);
		assertTrue(home instanceof HomeActivity);
		// Home fills its tiles after it starts, so the test polls before asserting; the tile list
		// is the failure message.
		AppStart.await(() -> StartSteps.tiles(home).contains("Premier League"), 10000);
		assertTrue(StartSteps.tiles(home).toString(), StartSteps.tiles(home).contains("Premier League"));
		assertFalse(StartSteps.tiles(home).contains("NBA"));
		// A finished wizard must no longer be pending, or the next start would show it again.
		assertFalse(WizardActivity.isPending(StartSteps.app()));
	}

	@Test
	public void skipKeepsTheDefaultTopics() throws Exception {
		StartSteps.coldStart();
		AppStart.start(AppStart.launcherIntent());
		Activity wizard = AppStart.follow(20000);
		assertTrue(WizardActivity.isPending(StartSteps.app()));
		// ticked and unticked again: nothing picked
		GridView grid = topics(wizard);
		// Two taps on the same cell tick it and untick it, so Skip runs with nothing picked.
		tap(grid, 0);
		tap(grid, 0);
		wizard.findViewById(R.id.skip).performClick();
		Activity home = AppStart.follow(20000);
		assertFalse(WizardActivity.isPending(StartSteps.app()));
		// the server's default topics stay: on home, and in the file the next start reads
		AppStart.await(() -> StartSteps.tiles(home).contains("NBA"), 10000);
		assertTrue(StartSteps.tiles(home).toString(), StartSteps.tiles(home).containsAll(java.util.Arrays.asList("Grand Slams", "NBA", "Premier League", "Transfers")));
		// loadFavorites reads the stored favorites that the next start uses; they must match the
		// server's defaults, in this order.
		assertEquals("[Grand Slams, NBA, Premier League, Transfers]", Database.loadFavorites(StartSteps.app()).toString());
	}

	@Test
	public void turnedWizardStillKeepsTheDefaultTopics() throws Exception {
		StartSteps.coldStart();
		AppStart.start(AppStart.launcherIntent());
		// A one-slot array lets the lambda keep the intent it polled, since a lambda can only
		// capture effectively final locals.
		android.content.Intent[] next = new android.content.Intent[1];
		// getNextStartedActivity takes the intent off the queue, so the wizard is then built by
		// hand from it and not through AppStart.follow.
		AppStart.await(() -> (next[0] = shadowOf(StartSteps.app()).getNextStartedActivity()) != null, 20000);
		// the screen turns: the wizard is made again from its saved state
		Activity wizard = Robolectric.buildActivity(WizardActivity.class, next[0]).setup().recreate().get();
		topics(wizard);
		wizard.findViewById(R.id.skip).performClick();
		Activity home = AppStart.follow(20000);
		AppStart.await(() -> StartSteps.tiles(home).contains("NBA"), 10000);
		assertTrue(StartSteps.tiles(home).toString(), StartSteps.tiles(home).containsAll(java.util.Arrays.asList("Grand Slams", "NBA", "Premier League", "Transfers")));
	}
}
