/*
 * Robolectric tests of the topic catalog, which opens from Home's "more" tile. The helpers find
 * views in a tree by exact text (find) or by the id in a tile's GridLayout params (cell). open
 * taps a Home tile until an activity start is pending, and catalog then waits for the catalog's
 * tabs to fill. Each test reads the stub server's request count for a path before an action and
 * compares it after, so the checks are about differences, not absolute totals.
 */
package com.solvarex.sportsrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.ext.widget.GridLayout;
import android.ext.widget.SliderTabStrip;
import android.ext.widget.ViewSlider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solvarex.sportsrep.social.RSS;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appstart.AppStart;

/** The topic catalog. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	/** The view under root whose text is the given one. */
	static View find(View root, String text) {
		// Depth-first and pre-order, so the first match in child order wins. Unlike
		// FlowSteps.find, this does not check isShown, so hidden text views also match.
		if (root instanceof TextView && text.equals(((TextView)root).getText().toString()))
			return root;
		// The instanceof test sits in the loop condition, so a view that is not a group has its
		// children skipped.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup)root).getChildCount(); i++) {
			View found = find(((ViewGroup)root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Home's tile of the topic with this id (Long.MIN_VALUE: the "more" tile). */
	static View cell(View root, long id) {
		// Tiles are matched by the id in their layout params, not by their text, which is how the
		// "more" tile (Long.MIN_VALUE) can be found.
		if (root.getLayoutParams() instanceof GridLayout.LayoutParams && ((GridLayout.LayoutParams)root.getLayoutParams()).id == id)
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup)root).getChildCount(); i++) {
			View found = cell(((ViewGroup)root).getChildAt(i), id);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Taps Home's tile until it opens (taps count once the tiles have turned in); the screen it opened. */
	static <T extends Activity> T open(Activity home, long id, Class<T> c) throws Exception {
		// At most 10 taps. Each one is followed by up to 1.5 s of drawing, so the tiles'
		// animations can end and a later tap can count. The loop also stops as soon as any start
		// is pending.
		for (int i = 0; !FlowSteps.started() && i < 10; i++) {
			cell(home.findViewById(R.id.grid_), id).performClick();
			FlowSteps.drawn(home, FlowSteps::started, 1500);
		}
		return SearchTest.next(c);
	}

	static CatalogActivity catalog(Activity home) throws Exception {
		CatalogActivity catalog = open(home, Long.MIN_VALUE, CatalogActivity.class);
		// The tabs fill in asynchronously. This waits up to 5 s for at least one tab and fails the
		// test if none appears.
		assertTrue(AppStart.await(() -> ((SliderTabStrip)catalog.findViewById(R.id.tabs)).getTabCount() > 0, 5000));
		return catalog;
	}

	/** Taps the grid cell showing the topic; returns its check mark. */
	static CheckedTextView tap(GridView grid, String name) {
		// Only the children laid out now are searched, so the topic's cell must be on screen.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			if (find(cell, name) != null) {
				// The adapter position is the first visible position plus the child index. For
				// example, first visible 4 and child 1 give position 5.
				grid.performItemClick(cell, grid.getFirstVisiblePosition() + i, 0);
				return (CheckedTextView)cell.findViewById(R.id.check);
			}
		}
		throw new AssertionError(name + " not in the grid");
	}

	@Test
	public void categoriesFollowAndUnfollowFromTheGrid() throws Exception {
		Activity home = SearchTest.home();
		assertFalse(StartSteps.tiles(home).contains("ATP Tour"));
		int asked = SearchTest.requests("/Search/GetTopTags?Version=104&PackageId=100&RegionId=1&TopType=5");
		CatalogActivity catalog = catalog(home);
		// Opening the catalog must cost exactly one GetTopTags request.
		assertEquals(asked + 1, SearchTest.requests("/Search/GetTopTags?Version=104&PackageId=100&RegionId=1&TopType=5"));
		assertEquals(Arrays.asList("Highlights", "Football", "Tennis", "Basketball", "Motorsport", "Cycling"),
				AppStart.texts(catalog.findViewById(R.id.tabs)));

		FlowSteps.click(find(catalog.findViewById(R.id.tabs), "Tennis"));
		ViewGroup slider = (ViewGroup)catalog.findViewById(R.id.categories);
		// Child index 2 is the Tennis page, matching Tennis as the third tab (Highlights 0,
		// Football 1, Tennis 2).
		GridView tennis = (GridView)slider.getChildAt(2);
		assertTrue(AppStart.await(() -> tennis.getChildCount() == 3, 3000));
		// The three cells' texts include the count line "2 articles" as well as the topic names.
		assertTrue(AppStart.texts(tennis).containsAll(Arrays.asList("Grand Slams", "ATP Tour", "2 articles", "WTA Tour")));

		// Both counts are read before the taps, so the wait below checks exactly one new save and
		// one new removal.
		int saved = SearchTest.requests("/Flow/SaveTag"), removed = SearchTest.requests("/Flow/RemoveTag");
		CheckedTextView check = tap(tennis, "ATP Tour");
		assertTrue(check.isChecked());
		check = tap(tennis, "Grand Slams");
		assertFalse(check.isChecked());
		assertTrue(AppStart.await(() -> SearchTest.requests("/Flow/SaveTag") == saved + 1 && SearchTest.requests("/Flow/RemoveTag") == removed + 1, 3000));

		catalog.onBackPressed();
		assertTrue(catalog.isFinishing());
		// Home's tiles update after the catalog finishes: the newly followed topic appears and the
		// unfollowed one disappears.
		assertTrue(AppStart.await(() -> StartSteps.tiles(home).contains("ATP Tour") && !StartSteps.tiles(home).contains("Grand Slams"), 5000));
	}

	/** The screen turns while Tennis is shown: the catalog comes back on Tennis, from the kept catalog. */
	@Test
	public void turnedCatalogKeepsItsCategory() throws Exception {
		CatalogActivity first = catalog(SearchTest.home());
		// A second catalog built from the first one's intent under its own controller, so that a
		// configuration change can be driven with recreate.
		org.robolectric.android.controller.ActivityController<CatalogActivity> turned = Robolectric.buildActivity(CatalogActivity.class, first.getIntent()).setup();
		SliderTabStrip tabs = (SliderTabStrip)turned.get().findViewById(R.id.tabs);
		assertTrue(AppStart.await(() -> tabs.getTabCount() > 0, 5000));
		FlowSteps.click(find(tabs, "Tennis"));
		assertTrue(AppStart.await(() -> ((ViewSlider)turned.get().findViewById(R.id.categories)).getCurrentViewIndex() == 2, 3000));
		// The GetTopTags count is taken before the recreate. An unchanged count afterwards shows
		// the recreated catalog reused the kept data instead of asking the server again.
		int asked = SearchTest.requests("/Search/GetTopTags?");
		CatalogActivity catalog = turned.recreate().get();
		AppStart.settle(500);
		ViewSlider slider = (ViewSlider)catalog.findViewById(R.id.categories);
		assertEquals(2, slider.getCurrentViewIndex());
		assertTrue(AppStart.await(() -> ((GridView)slider.getChildAt(2)).getChildCount() == 3, 3000));
		assertEquals(asked, SearchTest.requests("/Search/GetTopTags?"));
	}

	@Test
	public void searchMoreRssNoResultsCloseAndMenus() throws Exception {
		// RSS is enabled before the catalog opens, so search results end with the "more" cell.
		RSS.setEnabled(RuntimeEnvironment.getApplication(), true);
		CatalogActivity catalog = catalog(SearchTest.home());
		shadowOf(catalog).clickMenuItem(R.id.search);
		EditText edit = (EditText)catalog.findViewById(R.id.edit);
		GridView results = (GridView)catalog.findViewById(R.id.results);
		edit.setText("cl");
		assertTrue(AppStart.await(() -> results.getAdapter() != null && results.getChildCount() == 2, 5000));
		// One match for "cl", plus a null item for the "more" cell.
		assertEquals(Arrays.asList("Tour de France", null), SearchTest.names(results.getAdapter()));

		// the "more" cell appends the RSS topics
		results.performItemClick(results.getChildAt(1), 1, 0);
		// The count stays at 2 because the "more" cell is replaced by the RSS topic, not added to.
		assertTrue(AppStart.await(() -> results.getAdapter().getCount() == 2 && results.getAdapter().getItem(1) != null, 5000));
		assertEquals(Arrays.asList("Tour de France", "Club blog"), SearchTest.names(results.getAdapter()));

		edit.setText("zz");
		View empty = catalog.findViewById(R.id.no_tags);
		// An empty result both empties the adapter and shows the no-topics view.
		assertTrue(AppStart.await(() -> results.getAdapter().getCount() == 0 && empty.getVisibility() == View.VISIBLE, 5000));
		assertEquals("No topic found", ((TextView)empty).getText().toString());

		// close clears the query, then leaves search; back from the catalog page closes it
		ViewFlipper flipper = (ViewFlipper)catalog.findViewById(R.id.flipper);
		shadowOf(catalog).clickMenuItem(R.id.close);
		// The first close only clears the query and leaves the flipper on the search page (child
		// 1); the second close returns to child 0.
		assertEquals("", edit.getText().toString());
		assertEquals(1, flipper.getDisplayedChild());
		shadowOf(catalog).clickMenuItem(R.id.close);
		assertEquals(0, flipper.getDisplayedChild());

		shadowOf(catalog).clickMenuItem(R.id.regions);
		// Each menu item must start its own screen; next takes the pending start.
		SearchTest.next(RegionsActivity.class);
		shadowOf(catalog).clickMenuItem(R.id.providers);
		SearchTest.next(ProvidersActivity.class);
		catalog.onBackPressed();
		assertTrue(catalog.isFinishing());
	}
}
