package com.solvarex.sportsrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

	// A topic's list is shown: StatsV1 logs the screens and the shown articles' list trackers reach the server
	@Test
	public void shownListItemsFetchTheirTrackers() throws Exception {
		int before = AppStart.server().getRequests().size();
		Activity flow = FlowSteps.tile("Latest news");
		FlowTest.list(flow);
		assertTrue(AppStart.await(() -> FlowTest.asked(before, "GET /t/list/"), 10000));
		assertTrue(ShadowLog.getLogsForTag("StatsV1").stream().anyMatch(l -> l.msg.equals("view FlowActivity")));
	}

	// StatsDE reports to INFOnline in the German edition only: choosing it opens the session, then Home is logged
	@Test
	public void germanEditionStartsINFOnline() throws Exception {
		Activity regions = SettingsTest.open(SettingsTest.settings(), "regions");
		assertTrue(ShadowLog.getLogsForTag("INFOnline").isEmpty());
		SettingsTest.tap(regions, "Germany");
		assertTrue(AppStart.follow(10000) instanceof HomeActivity);
		assertTrue(AppStart.await(() -> ShadowLog.getLogsForTag("INFOnline").stream().anyMatch(l -> l.msg.equals("logEvent(HomePage)")), 5000));
		assertEquals("startSession()", ShadowLog.getLogsForTag("INFOnline").get(0).msg);
	}
}
