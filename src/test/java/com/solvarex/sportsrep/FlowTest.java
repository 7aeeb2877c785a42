package com.solvarex.sportsrep;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class FlowTest {

	@Test
	public void probe() throws Exception {
		Activity flow = FlowSteps.tile("Premier League");
		System.out.println("flow " + flow);
		AppStart.settle(3000);
		AppStart.show(flow, 2);
		System.out.println(AppStart.server().getRequests());
	}
}
