/*
 * Starts the app through the launcher after coldStart has cleared the state that earlier tests
 * left in static fields. The first test checks the splash's config and session requests, the
 * wizard on a first run, and home on the next launch. The second makes the server fail and checks
 * that the splash waits on a connection-error dialog before carrying on to the wizard.
 */
package com.solvarex.sportsrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import appstart.AppStart;
import stubserver.CmsServer;

/** The launcher's splash runs the session, then opens the wizard on a first run and home afterwards. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunOpensWizardThenHome() throws Exception {
		CmsServer server = StartSteps.coldStart();
		// Requests are counted from here, so the pattern below only sees those made by this
		// splash.
		int before = server.getRequests().size();
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, AppStart.launcherIntent()).setup();
		Activity wizard = AppStart.follow(20000);
		assertTrue(wizard instanceof WizardActivity);
		String requests = server.getRequests().subList(before, server.getRequests().size()).toString();
		// The pattern requires GetConfig to come before GetSession; the list's text is the
		// assertion message if it fails.
		assertTrue(requests, requests.matches(".*GET /Config/GetConfig\\?.*GET /Config/GetSession\\?.*"));
		assertTrue(splash.get().isFinishing());
		// The controller only goes through pause, stop and destroy when told to, so they are run
		// here to end the splash as the system would.
		splash.pause().stop().destroy();
		wizard.findViewById(R.id.skip).performClick();
		assertTrue(AppStart.follow(20000) instanceof HomeActivity);

		// the next launch: the splash's pause kept its time and the wizard is done, so home opens at once
		AppStart.start(AppStart.launcherIntent());
		Activity next = AppStart.follow(20000);
		assertTrue(String.valueOf(next), next instanceof HomeActivity);
	}

	@Test
	public void serverDownShowsConnectionErrorThenCarriesOn() throws Exception {
		CmsServer server = StartSteps.coldStart();
		// Every request now fails with 503; the finally block sets it back, since the server is
		// shared by later tests.
		server.setFailure(503);
		try {
			Activity splash = AppStart.start(AppStart.launcherIntent());
			AppStart.await(() -> StartSteps.dialog(splash.getString(R.string.connection_error)) != null, 20000);
			AlertDialog dialog = (AlertDialog)StartSteps.dialog(splash.getString(R.string.connection_error));
			assertNotNull(dialog);
			// The splash stays open while the error dialog waits for the user.
			assertFalse(splash.isFinishing());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// After OK the start goes on as a first run, because coldStart left no finished wizard
			// behind.
			assertTrue(AppStart.follow(20000) instanceof WizardActivity);
		} finally {
			server.setFailure(0);
		}
	}
}
