package com.solvarex.sportsrep;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.ext.preference.Preferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import appstart.AppStart;

/** Steps shared by FlowTest and NewsTest: from the launcher through a Home tile to a section's flow. */
final class FlowSteps {

	private FlowSteps() {
	}

	/** Home of a returning user who has seen the flow's and the article's tips, then the tile showing the text is tapped. */
	static Activity tile(String text) throws Exception {
		HomeActivity home = StartSteps.home(5);
		Preferences.getSharedPreferences(home, FlowActivity.class).edit().putBoolean("tutorial2", true).putBoolean("tutorial", true).commit();
		Preferences.getSharedPreferences(home, NewsActivity.class).edit().putBoolean("tutorial", true).commit();
		View grid = home.findViewById(R.id.grid_);
		assertTrue(AppStart.await(() -> find(grid, text) != null, 10000));
		// taps count once the tiles have turned in
		for (int i = 0; !started() && i < 10; i++) {
			assertTrue(click(find(grid, text)));
			drawn(home, FlowSteps::started, 1500);
		}
		Activity next = AppStart.follow(0);
		assertNotNull(next);
		return next;
	}

	static boolean started() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
	}

	/**
	 * Runs the looper and draws the screen as the display would (Robolectric itself draws nothing, so view and
	 * layout animations would never end) until the condition holds or the time is up.
	 */
	static boolean drawn(Activity activity, BooleanSupplier condition, long millis) {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		return AppStart.await(() -> {
			Object info = ReflectionHelpers.getField(decor, "mAttachInfo");
			if (info != null) {
				ReflectionHelpers.setField(info, "mDrawingTime", SystemClock.uptimeMillis());
				decor.draw(new Canvas(bitmap));
			}
			return condition.getAsBoolean();
		}, millis);
	}

	/** The shown text view with exactly this text, or null. */
	static View find(View view, String text) {
		if (view instanceof TextView && text.equals(String.valueOf(((TextView)view).getText())) && view.isShown())
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			View found = find(((ViewGroup)view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Taps the view, that is clicks it or its nearest parent that takes clicks. */
	static boolean click(View view) {
		for (; view != null; view = view.getParent() instanceof View ? (View)view.getParent() : null)
			if (view.hasOnClickListeners())
				return view.performClick();
		return false;
	}
}
