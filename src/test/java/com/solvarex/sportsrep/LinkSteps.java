package com.solvarex.sportsrep;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import appstart.AppStart;

/** Steps shared by the tests of the gallery, video, slideshow, sharing and link screens. */
public final class LinkSteps {
	private LinkSteps() {
	}

	/** Starts the app from the launcher against the stand-in (first run: the wizard opens) and returns its first screen. */
	public static Activity open() throws Exception {
		AppStart.server();
		FlowSteps.connected();
		AppStart.start(AppStart.launcherIntent());
		return AppStart.follow(8000);
	}

	/** Opens a link of the app's scheme as a browser would, and returns the screen it leads to (or null). */
	public static Activity link(Activity from, String query) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(from.getString(R.string.app_scheme) + "://" + query));
		AppStart.start(intent.setClassName(from, DeepLinkActivity.class.getName()));
		return AppStart.follow(8000);
	}

	/** The number of requests the stand-in has received so far. */
	public static int mark() throws Exception {
		return AppStart.server().getRequests().size();
	}

	/** Whether a request received since the mark contains all the parts. */
	public static boolean requested(int mark, String... parts) {
		try {
			List<String> requests = AppStart.server().getRequests();
			return requests.subList(mark, requests.size()).stream().anyMatch(r -> Arrays.stream(parts).allMatch(r::contains));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Swipes a finger from right to left across the view. */
	public static void swipeLeft(View view) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f, x = view.getWidth() * 0.9f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 8; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * view.getWidth() * 0.1f, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x - view.getWidth() * 0.8f, y, 0));
		AppStart.settle(500);
	}
}
