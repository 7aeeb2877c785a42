/*
 * Exercises the reading profile screen: its untrained state, the counters after training, and the
 * tag cloud opening a topic's flow. A second test covers a server config with no profile feed,
 * where a warning dialog closes the screen. Training reuses the news the debug screen fetches,
 * passed to TagNav.train until 50 articles count as read. Cloud taps locate a tag by reading the
 * Cloud3dView's private tag list and bounds through reflection. The profile is cleared after every
 * test because it is also held in static fields.
 */
package com.solvarex.sportsrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.tagnav.TagNav;
import com.solvarex.sportsrep.widget.Cloud3dView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import appstart.AppStart;

/** The reading profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/** Where the cloud last drew the tag, or null. */
	static RectF bounds(Cloud3dView cloud, String name) {
		// m_tags and m_bounds are read as parallel arrays, and the loop stops at the shorter one;
		// a zero-height bound is treated as not drawn, so the tag is skipped.
		List<Tag> tags = ReflectionHelpers.getField(cloud, "m_tags");
		RectF[] bounds = ReflectionHelpers.getField(cloud, "m_bounds");
		for (int i = 0; i < tags.size() && i < bounds.length; i++)
			if (name.equals(tags.get(i).name) && bounds[i].height() > 0)
				return new RectF(bounds[i]);
		return null;
	}

	/** Waits until the cloud shows the tag at rest (drawn at the same place twice), then taps it. */
	static void tap(Activity activity, String name) {
		Cloud3dView cloud = (Cloud3dView)activity.findViewById(R.id.cloud);
		// A one-element array lets the lambda keep the previous reading between calls, since a
		// captured local must stay effectively final.
		RectF[] last = new RectF[1];
		assertTrue(name + " not shown", FlowSteps.drawn(activity, () -> {
			RectF now = bounds(cloud, name);
			// The first call always yields false because last[0] is still null; two equal readings
			// in a row mean the tag has stopped moving.
			boolean still = now != null && now.equals(last[0]);
			last[0] = now;
			return still;
		}, 5000));
		// Down and up share the down time t, with the up 50 ms later, both at the tag's centre, so
		// the cloud sees a single short tap.
		long t = SystemClock.uptimeMillis();
		cloud.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, last[0].centerX(), last[0].centerY(), 0));
		cloud.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, last[0].centerX(), last[0].centerY(), 0));
	}

	/** The latest news, as the debug screen fetches them to train the profile (off the UI thread). */
	static ArrayList<News> latest(Activity activity) throws Exception {
		FutureTask<ArrayList<News>> task = new FutureTask<ArrayList<News>>(
				() -> API.getFlow(activity, Tag.makeTag(activity, -1000, null, null), 1, 0, 500, false, "test"));
		new Thread(task).start();
		// get blocks until the fetch ends; a failure inside getFlow reaches the test as an
		// ExecutionException.
		ArrayList<News> flow = task.get();
		assertTrue(flow.size() > 0);
		return flow;
	}

	/**
	 * Opens the profile from Home's menu item and returns it through SearchTest.next, which fails
	 * unless a ProfileActivity started.
	 */
	static ProfileActivity profile(Activity home) throws Exception {
		shadowOf(home).clickMenuItem(R.id.profile);
		return SearchTest.next(ProfileActivity.class);
	}

	static String text(Activity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/** The profile lives in static fields too: later tests start untrained. */
	@After
	public void forget() {
		TagNav.clearProfile(RuntimeEnvironment.getApplication());
	}

	@Test
	public void trainingPanelThenCloudOpensATopic() throws Exception {
		BaseActivity home = (BaseActivity)SearchTest.home();
		TagNav.clearProfile(home);
		ProfileActivity profile = profile(home);
		assertEquals("Sports Rep learns what you like as you read.", text(profile, R.id.message1));
		assertEquals("0%", text(profile, R.id.bar2));
		assertEquals(View.GONE, profile.findViewById(R.id.cloud).getVisibility());
		profile.findViewById(R.id.connect).performClick();
		assertEquals(AccountActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		profile.finish();

		// what the profile learns: 50 articles read (the debug screen's training), one rated, one shared
		ArrayList<News> flow = latest(home);
		// Each pass trains on at most the articles still missing. For example, with 30 fetched
		// news the first pass trains 30 and the second pass trains the first 20.
		while (TagNav.getNbRead(home) < 50)
			TagNav.train(home, new ArrayList<News>(flow.subList(0, Math.min(flow.size(), 50 - TagNav.getNbRead(home)))));
		home.rateNews(flow.get(0), 1);
		home.shareNews(flow.get(0));

		profile = profile(home);
		assertEquals("Your reading profile", text(profile, R.id.message1));
		assertEquals("100%", text(profile, R.id.bar1));
		assertEquals("50", text(profile, R.id.read));
		assertEquals("1", text(profile, R.id.rate));
		assertEquals("1", text(profile, R.id.share));
		profile.findViewById(R.id.show).performClick();
		assertEquals(View.GONE, profile.findViewById(R.id.tutorial).getVisibility());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.cloud).getVisibility());

		tap(profile, "Champions League");
		Activity flowOf = SearchTest.next(FlowActivity.class);
		assertEquals(13, ((Tag)flowOf.getIntent().getExtras().get("arg0")).id);
	}

	@Test
	public void disabledProfileWarnsAndCloses() throws Exception {
		Activity home = SearchTest.home();
		// a server config that maps no profile feed
		SparseIntArray tags = ReflectionHelpers.getStaticField(API.class, "TAGS");
		int id = tags.get(Tag.PROFILE);
		tags.put(Tag.PROFILE, 0);
		try {
			ProfileActivity profile = profile(home);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull(dialog);
			assertEquals("Your reading profile is turned off.", shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Lets the dialog's click handler run before the activity's finishing state is
			// checked.
			AppStart.settle(100);
			assertTrue(profile.isFinishing());
		} finally {
			tags.put(Tag.PROFILE, id);
		}
	}
}
