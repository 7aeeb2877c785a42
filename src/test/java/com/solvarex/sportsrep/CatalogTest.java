package com.solvarex.sportsrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.ext.widget.GridLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.solvarex.sportsrep.social.RSS;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appstart.AppStart;

/** J20 the topic catalog. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	/** The view under root whose text is the given one. */
	static View find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView)root).getText().toString()))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup)root).getChildCount(); i++) {
			View found = find(((ViewGroup)root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Home's "more" tile: the cell of the null item (id Long.MIN_VALUE). */
	static View more(View root) {
		if (root.getLayoutParams() instanceof GridLayout.LayoutParams && ((GridLayout.LayoutParams)root.getLayoutParams()).id == Long.MIN_VALUE)
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup)root).getChildCount(); i++) {
			View found = more(((ViewGroup)root).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	static CatalogActivity catalog(Activity home) throws Exception {
		// taps count once the tiles have turned in
		for (int i = 0; !FlowSteps.started() && i < 10; i++) {
			more(home.findViewById(R.id.grid_)).performClick();
			FlowSteps.drawn(home, FlowSteps::started, 1500);
		}
		CatalogActivity catalog = SearchTest.next(CatalogActivity.class);
		assertTrue(AppStart.await(() -> ((ViewGroup)catalog.findViewById(R.id.tabs)).getChildCount() > 0, 5000));
		return catalog;
	}

	/** Taps the grid cell showing the topic; returns its check mark. */
	static CheckedTextView tap(GridView grid, String name) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			if (find(cell, name) != null) {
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
		CatalogActivity catalog = catalog(home);
		assertEquals(1, SearchTest.requests("/Search/GetTopTags?Version=104&PackageId=100&RegionId=1&TopType=5"));
		assertEquals(Arrays.asList("Highlights", "Football", "Tennis", "Basketball", "Motorsport", "Cycling"),
				AppStart.texts(catalog.findViewById(R.id.tabs)));

		find(catalog.findViewById(R.id.tabs), "Tennis").performClick();
		ViewGroup slider = (ViewGroup)catalog.findViewById(R.id.categories);
		GridView tennis = (GridView)slider.getChildAt(2);
		assertTrue(AppStart.await(() -> tennis.getChildCount() == 3, 3000));
		assertTrue(AppStart.texts(tennis).containsAll(Arrays.asList("Grand Slams", "ATP Tour", "2 articles", "WTA Tour")));

		CheckedTextView check = tap(tennis, "ATP Tour");
		assertTrue(check.isChecked());
		assertTrue(AppStart.await(() -> SearchTest.requests("/Flow/SaveTag") == 1, 3000));

		catalog.onBackPressed();
		assertTrue(catalog.isFinishing());
		assertTrue(AppStart.await(() -> StartSteps.tiles(home).contains("ATP Tour"), 5000));
	}
}
