package com.solvarex.sportsrep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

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
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// screens started before (tips) are not the link's
		}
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

	/** Installs an app on the device; with a screen name, that screen takes shared text. */
	public static void install(String packageName, String screen, String label) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		pm.installPackage(info);
		if (screen != null) {
			ComponentName component = new ComponentName(packageName, screen);
			ActivityInfo activity = pm.addActivityIfNotPresent(component);
			activity.nonLocalizedLabel = label;
			pm.addOrUpdateActivity(activity);
			IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			try {
				filter.addDataType("text/plain");
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new IllegalArgumentException(e);
			}
			pm.addIntentFilterForActivity(component, filter);
		}
	}

	/** The labels of a chooser's items. */
	public static List<String> labels(AlertDialog chooser) {
		List<String> labels = new ArrayList<String>();
		ListAdapter items = chooser.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			labels.add(((ResolveInfo) items.getItem(i)).loadLabel(chooser.getContext().getPackageManager()).toString());
		}
		return labels;
	}

	/** Waits for the app to start a screen of the package, and returns its intent (the screen is not started). */
	public static Intent started(String packageName) {
		Intent[] found = new Intent[1];
		AppStart.await(() -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null && packageName.equals(next.getComponent().getPackageName())) {
				found[0] = next;
			}
			return found[0] != null;
		}, 5000);
		return found[0];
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
