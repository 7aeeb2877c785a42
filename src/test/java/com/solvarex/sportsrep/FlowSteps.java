package com.solvarex.sportsrep;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.ext.net.HttpClient;
import android.ext.preference.Preferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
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

	/** Home of a returning user (5th session) who has seen the home, flow and article tips, on a connected device. */
	static HomeActivity home() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		connected();
		StartSteps.quiet();
		Preferences.getSharedPreferences(app, FlowActivity.class).edit().putBoolean("tutorial2", true).putBoolean("tutorial", true).commit();
		Preferences.getSharedPreferences(app, NewsActivity.class).edit().putBoolean("tutorial", true).commit();
		HomeActivity home = StartSteps.home(5);
		assertNotNull(home);
		assertNull(shadowOf(app).peekNextStartedActivity());
		return home;
	}

	/** Home, then the tile showing the text is tapped; the screen it opens. */
	static Activity tile(String text) throws Exception {
		return tile(home(), text);
	}

	static Activity tile(HomeActivity home, String text) throws Exception {
		View grid = home.findViewById(home.isTablet() ? R.id.workspace_ : R.id.grid_);
		assertTrue(AppStart.await(() -> find(grid, text) != null, 10000));
		// the tiles scroll to bring it on screen; taps count once they have turned in
		View tile = find(grid, text);
		tile.requestRectangleOnScreen(new Rect(0, 0, tile.getWidth(), tile.getHeight()), true);
		AppStart.settle(100);
		for (int i = 0; !started() && i < 10; i++) {
			tap(home, find(grid, text));
			drawn(home, FlowSteps::started, 1500);
		}
		Activity next = AppStart.follow(0);
		assertNotNull(next);
		return next;
	}

	/**
	 * A connected device. In a new process (a test's first call), HttpClient's static connectivity watch of a former
	 * test is dropped, so that the app registers it again and, as on a device, gets the system's sticky connectivity
	 * broadcast at once.
	 */
	static void connected() {
		if (process != RuntimeEnvironment.getApplication()) {
			process = RuntimeEnvironment.getApplication();
			ReflectionHelpers.setStaticField(HttpClient.class, "m_manager", null);
			ReflectionHelpers.setStaticField(HttpClient.class, "m_active", null);
		}
		network(true);
	}

	private static Application process;

	/** The network goes up or down and the system says so with its sticky broadcast (Robolectric sends none). */
	@SuppressWarnings("deprecation")
	static void network(boolean up) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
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

	/** A finger down and up on the view's centre. */
	static void tap(Activity activity, View view) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		float x = location[0] + view.getWidth() / 2f, y = location[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		View root = activity.getWindow().getDecorView();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppStart.settle(0);
	}

	/** Taps the view, that is clicks it or its nearest parent that takes clicks. */
	static boolean click(View view) {
		for (; view != null; view = view.getParent() instanceof View ? (View)view.getParent() : null)
			if (view.hasOnClickListeners())
				return view.performClick();
		return false;
	}
}
