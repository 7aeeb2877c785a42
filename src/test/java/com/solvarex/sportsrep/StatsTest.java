package com.solvarex.sportsrep;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

	// J54: a topic's list is shown: StatsV1 logs the screens and the shown articles' list trackers reach the server
	@Test
	public void shownListItemsFetchTheirTrackers() throws Exception {
		int before = AppStart.server().getRequests().size();
		Activity flow = FlowSteps.tile("Latest news");
		FlowTest.list(flow);
		assertTrue(AppStart.await(() -> FlowTest.asked(before, "GET /t/list/"), 10000));
		assertTrue(ShadowLog.getLogsForTag("StatsV1").stream().anyMatch(l -> l.msg.equals("view FlowActivity")));
	}
}
