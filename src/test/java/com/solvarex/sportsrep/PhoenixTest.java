/*
 * Checks, against the stub server's request log, that a stored id the server rejects is replaced
 * and that the replacement id is what the app then reports. The test stores the stale id "stale"
 * in the "phoenix" preferences and opens a flow tile. It then expects this order of requests: an
 * identity request carrying the stale id, a later identity request carrying no id, and a flow
 * event carrying the new id. Finally, the About screen's mail to the editors must end with that
 * same id. The find helper does every ordered search over the log.
 */
package com.solvarex.sportsrep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.ext.preference.Preferences;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class PhoenixTest {

	/**
	 * Returns the index of the first request, at or after from, that contains every part, or -1 if
	 * there is none; with no parts at all, allMatch is true, so from itself is returned while it
	 * is in range.
	 */
	static int find(List<String> requests, int from, String... parts) {
		for (int i = from; i < requests.size(); i++)
			if (Arrays.stream(parts).allMatch(requests.get(i)::contains))
				return i;
		return -1;
	}

	// StatsV2 on Phoenix: a stored id the server doesn't know gets 404 and identity is asked again without it;
	// the new id goes with the flow's view event, and About's mail carries it
	@Test
	public void identityThenEventsFromTheStart() throws Exception {
		Preferences.getSharedPreferences(RuntimeEnvironment.getApplication(), "phoenix").edit().putString("phoenixID", "stale").commit();
		// The mark is used below as a start index into the request list, so only requests logged
		// from this point on are searched.
		int mark = LinkSteps.mark();
		FlowSteps.tile("Premier League");
		assertTrue(AppStart.await(() -> LinkSteps.requested(mark, "/phoenix/event?", "action=view", "category=flow", "group=Premier"), 10000));
		List<String> requests = AppStart.server().getRequests();
		int stale = find(requests, mark, "/phoenix/identity?", "phoenixID=stale");
		assertTrue(requests.toString(), stale >= 0);
		// Starting at stale + 1 skips the stale request itself, which would also match the bare
		// identity prefix.
		int fresh = find(requests, stale + 1, "/phoenix/identity?");
		assertTrue(fresh > stale && !requests.get(fresh).contains("phoenixID="));
		// Searching from fresh ensures the id is taken from an event sent after the new identity
		// request; the group captures the value up to the next '&' or the end of the request.
		Matcher id = Pattern.compile("phoenixID=([^&]+)").matcher(requests.get(find(requests, fresh, "/phoenix/event?", "category=flow")));
		assertTrue(id.find());

		Activity about = SettingsTest.open(SettingsTest.settings(), "about");
		about.findViewById(R.id.contact).performClick();
		SettingsTest.choose("Write to the editors");
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("User ID: " + id.group(1)));
	}
}
