package com.solvarex.sportsrep;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.ext.net.HttpClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.ext.preference.Preferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import appstart.AppStart;

/** Steps shared by FlowTest and NewsTest: from the launcher through a Home tile to a section's flow. */
final class FlowSteps {

	private FlowSteps() {
	}

	/** Home of a returning user who has seen the flow's and the article's tips, then the tile showing the text is tapped. */
	static Activity tile(String text) throws Exception {
		network(true);
		HomeActivity home = StartSteps.home(5);
		StartSteps.quiet();
		Preferences.getSharedPreferences(home, FlowActivity.class).edit().putBoolean("tutorial2", true).putBoolean("tutorial", true).commit();
		Preferences.getSharedPreferences(home, NewsActivity.class).edit().putBoolean("tutorial", true).commit();
		View grid = home.findViewById(home.isTablet() ? R.id.workspace_ : R.id.grid_);
		assertTrue(AppStart.await(() -> find(grid, text) != null, 10000));
		// Home's own tips are left unopened; taps count once the tiles have turned in
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		for (int i = 0; !started() && i < 10; i++) {
			assertTrue(click(find(grid, text)));
			drawn(home, FlowSteps::started, 1500);
		}
		Activity next = AppStart.follow(0);
		assertNotNull(next);
		return next;
	}

	/**
	 * The network goes up or down and the system says so with its sticky connectivity broadcast, which Robolectric
	 * leaves unsent. Up also stands for a new process: HttpClient's static connectivity watch is dropped, so that
	 * the app registers it again and gets the sticky broadcast at once, as it would on a device.
	 */
	@SuppressWarnings("deprecation")
	static void network(boolean up) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (up) {
			ReflectionHelpers.setStaticField(HttpClient.class, "m_manager", null);
			ReflectionHelpers.setStaticField(HttpClient.class, "m_active", null);
		}
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppStart.settle(0);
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
