package com.solvarex.sportsrep.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.ext.preference.Preferences;
import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.solvarex.sportsrep.DeepLinkActivity;
import com.solvarex.sportsrep.HomeActivity;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.notifs.Steps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import appstart.AppStart;
import stubserver.CmsServer;

/** J48: the chosen topics and their pictures saved for offline reading, on the daily alarm or from the dialog; read back offline. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

	private static final int NOTIFICATION = 654321;

	private TimeZone zone;

	@After
	public void restoreZone() {
		if (zone != null)
			TimeZone.setDefault(zone);
	}

	private static void choose(String topics) {
		Preferences.getSharedPreferences(Steps.app()).edit().putString("offline_topics", topics).commit();
	}

	private static long saved(CmsServer server, String what) {
		return server.getRequests().stream().filter(r -> r.contains(what) && r.contains("Source=offline")).count();
	}

	private static long flows(CmsServer server) {
		return server.getRequests().stream().filter(r -> r.contains("/Flow/")).count();
	}

	private static long pictures(CmsServer server) {
		return server.getRequests().stream().filter(r -> r.startsWith("GET /i.img")).count();
	}

	/** The flow of this topic as the app opens it, once its articles are shown; their texts. */
	private static List<String> flow(int id, String name) throws Exception {
		Intent intent = DeepLinkActivity.makeIntent(Steps.app(), Tag.makeTag(Steps.app(), id, name, null), null, 0, -1);
		Activity flow = AppStart.start(intent);
		AppStart.settle(1500);
		return AppStart.texts(flow.getWindow().getDecorView());
	}

	@Test
	public void savedOnAlarmThenReadOffline() throws Exception {
		CmsServer server = Steps.coldStart();
		choose("12,21");
		AppStart.start(AppStart.launcherIntent());
		assertTrue(AppStart.await(() -> shadowOf(Steps.app()).peekNextStartedService() != null, 20000));
		Steps.runServices();
		ShadowAlarmManager.ScheduledAlarm alarm = Steps.alarm(OfflineService.ACTION_SAVE);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

		long before = pictures(server);
		Steps.fire(alarm);
		assertEquals(1, saved(server, "Tags=12&"));
		assertEquals(1, saved(server, "Tags=21&"));
		assertTrue("their pictures", pictures(server) > before);
		Notification n = Steps.notification(NOTIFICATION);
		assertEquals("Saving articles for offline reading", shadowOf(n).getContentTitle().toString());
		assertEquals("Your news of the day is ready.", shadowOf(n).getContentText().toString());

		// no connection: the saved topics read from the cache, the others are empty
		Steps.network(false);
		long requests = flows(server);
		List<String> texts = flow(12, "Premier League");
		assertTrue(texts.toString(), texts.contains("Captain ruled out for a month"));
		assertFalse(flow(31, "NBA").contains("Trade rumours: forward on the move"));
		assertEquals(requests, flows(server));
	}

	@Test
	public void savedFromHomeDialog() throws Exception {
		CmsServer server = Steps.coldStart();
		choose("21");
		AppStart.start(AppStart.launcherIntent());
		HomeActivity home = (HomeActivity)AppStart.follow(20000);
		home.onOptionsItemSelected(new RoboMenuItem(R.id.offline));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		assertEquals("Save for offline reading", shadowOf(dialog).getTitle().toString());
		assertEquals("Choose topics…", list.getAdapter().getItem(0).toString());
		assertEquals("Premier League", list.getAdapter().getItem(9).toString());
		assertEquals("the topics chosen before", "[7]", checked(list));

		// all, then none, then two topics; no pictures
		shadowOf(dialog).clickOnItem(0);
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10]", checked(list));
		shadowOf(dialog).clickOnItem(0);
		assertEquals("[]", checked(list));
		shadowOf(dialog).clickOnItem(7);
		shadowOf(dialog).clickOnItem(9);
		View pictures = dialog.findViewById(R.id.check);
		((View)pictures.getParent()).performClick();
		assertFalse(((CheckedTextView)pictures).isChecked());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(dialog, progress);
		List<String> texts = AppStart.texts(progress.getWindow().getDecorView());
		assertTrue(AppStart.await(() -> !progress.isShowing(), 20000));
		texts = AppStart.texts(progress.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("Topics 2/2"));
		assertFalse(texts.contains("Pictures"));
		assertEquals(1, saved(server, "Tags=12&"));
		assertEquals(1, saved(server, "Tags=21&"));
		assertEquals(2, saved(server, "/Flow/"));
	}

	/** The indexes of the checked rows of the chooser. */
	private static String checked(ListView list) {
		List<Integer> checked = new ArrayList<Integer>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((CheckedTextView)list.getAdapter().getView(i, null, list)).isChecked())
				checked.add(i);
		return checked.toString();
	}

	@Test
	public void alarmTimeAndFailures() throws Exception {
		CmsServer server = Steps.coldStart();
		zone = Steps.hour(12);
		choose("12");
		Preferences.getSharedPreferences(Steps.app()).edit().putString("offline_time", "6:45").commit();
		Steps.start(new Intent(Steps.app(), OfflineService.class).setAction(OfflineService.ACTION_SETUP));
		ShadowAlarmManager.ScheduledAlarm alarm = Steps.alarm(OfflineService.ACTION_SAVE);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals("tomorrow 06:45", 6, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, at.get(Calendar.MINUTE));
		assertEquals(18.25 * 3600000, alarm.triggerAtTime - System.currentTimeMillis(), 1800000);

		// no connection when the alarm goes off: nothing is asked, the user is told why
		Steps.network(false);
		int requests = server.getRequests().size();
		Steps.fire(alarm);
		assertEquals(requests, server.getRequests().size());
		assertTrue(shadowOf(Steps.notification(NOTIFICATION)).getContentText().toString().contains("Network connection error"));

		// no topic left: the alarm is cancelled
		Steps.network(true);
		choose("");
		Steps.start(new Intent(Steps.app(), OfflineService.class).setAction(OfflineService.ACTION_SETUP));
		assertNull(Steps.alarm(OfflineService.ACTION_SAVE));
	}
}
