package com.solvarex.sportsrep;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.ext.preference.Preferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Provider;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import appstart.AppStart;
import stubserver.CmsServer;

/** Steps shared by StartTest, WizardTest and HomeTest. */
final class StartSteps {

	private StartSteps() {
	}

	/**
	 * A new process: Robolectric empties the app's files between tests but keeps its static fields,
	 * so the session, favourites, filter and saved news a previous test left in memory are dropped.
	 */
	static CmsServer coldStart() throws Exception {
		ReflectionHelpers.setStaticField(API.class, "REGION_ID", null);
		ReflectionHelpers.setStaticField(API.class, "USER_ID", null);
		ReflectionHelpers.setStaticField(API.class, "PROVIDERS", new ArrayList<Provider>());
		for (String field : new String[] { "m_favorites", "m_filter", "m_savedNews", "m_flags" })
			ReflectionHelpers.setStaticField(BaseActivity.class, field, null);
		BaseActivity.clearFakeFavorites();
		// the activities of former tests, never destroyed, no longer watch the favourites and saved news
		for (String field : new String[] { "m_observers", "m_observers2" })
			((java.util.Set<?>)ReflectionHelpers.getStaticField(BaseActivity.class, field)).clear();
		ReflectionHelpers.setStaticField(InterstitialActivity.class, "m_count", 0);
		CmsServer server = AppStart.server();
		server.setFailure(0);
		server.setTimeOffset(0);
		return server;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** What a former run leaves: the splash has run (its "time") and this many sessions were counted. */
	static void returning(int sessions) {
		Preferences.getSharedPreferences(app(), SplashActivity.class).edit().putLong("time", 1).commit();
		Preferences.getSharedPreferences(app(), HomeActivity.class).edit().putInt("sessions", sessions - 1).putString("version", "1.0").commit();
	}

	/** The home prompts of earlier sessions were shown already: the edit tutorial and the featured topic. */
	static void quiet() {
		Preferences.getSharedPreferences(app(), HomeActivity.class).edit().putBoolean("tutorial", true).putInt("featured", 51).commit();
	}

	/** The launcher starts the app of a returning user; the home screen it opens, its tiles loaded. */
	static HomeActivity home(int sessions) throws Exception {
		coldStart();
		returning(sessions);
		AppStart.start(AppStart.launcherIntent());
		HomeActivity home = (HomeActivity)AppStart.follow(20000);
		AppStart.await(() -> tiles(home).size() > 1, 10000);
		return home;
	}

	/** The texts of the home tiles, one string per tile ("" for the "more" tile). */
	static ArrayList<String> tiles(Activity home) {
		ArrayList<String> tiles = new ArrayList<String>();
		android.ext.widget.GridView grid = (android.ext.widget.GridView)home.findViewById(R.id.grid_);
		android.ext.widget.ArrayAdapter adapter = grid.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			tiles.add(adapter.getItem(i) == null ? "" : String.valueOf(adapter.getItem(i)));
		return tiles;
	}

	/** The view of the home tile showing the given name ("" for the "more" tile), or null. */
	static View tile(Activity home, String name) {
		ViewGroup layout = (ViewGroup)((ViewGroup)((ViewGroup)home.findViewById(R.id.grid_)).getChildAt(0)).getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View tile = layout.getChildAt(i);
			List<String> texts = AppStart.texts(tile);
			if (name.isEmpty() ? texts.isEmpty() : texts.contains(name))
				return tile;
		}
		return null;
	}

	/** A finger on the window from one point to another, held for a long press first if asked. */
	static void swipe(Activity activity, float x1, float y1, float x2, float y2, boolean hold) {
		View root = activity.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
		if (hold)
			AppStart.settle(ViewConfiguration.getLongPressTimeout() + 200);
		for (int i = 1; i <= 10; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
		AppStart.settle(200);
	}

	/** Taps a view, drawing the screen (see FlowSteps.drawn) until the app starts another activity; that activity's intent. */
	static Intent tap(Activity activity, View view) {
		Intent[] next = new Intent[1];
		for (int i = 0; next[0] == null && i < 10; i++) {
			view.performClick();
			FlowSteps.drawn(activity, () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null, 1500);
		}
		return next[0];
	}

	/** The centre of a view in its window. */
	static float[] centre(View view) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return new float[] { location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f };
	}

	/** The showing dialog whose texts include the given one, or null. */
	static Dialog dialog(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && AppStart.texts(dialog.getWindow().getDecorView()).contains(text))
				return dialog;
		return null;
	}
}
