/*
 * Exercises OfflineService in three ways: through its daily alarm, through the offline menu item
 * of a topic flow, and through the chooser dialog on Home. Each test starts from Steps.coldStart,
 * picks topics through "offline_topics", marks the stub server's request count, and then counts
 * with since() the requests that carry given parts. The status notification is read under one
 * fixed id. The first test also turns the network off to check that saved topics load from the
 * cache without any flow request.
 */
package com.solvarex.sportsrep.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.ext.preference.Preferences;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.solvarex.sportsrep.DeepLinkActivity;
import com.solvarex.sportsrep.HomeActivity;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.notifs.Steps;

import java.util.ArrayList;
import java.util.Arrays;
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

/** The chosen topics and their pictures saved for offline reading, on the daily alarm or from the dialog; read back offline. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

	private static final int NOTIFICATION = 654321;

	/**
	 * Only alarmTimeAndFailures sets an hour, so the other tests leave this null.
	 */
	private TimeZone zone;

	@After
	public void restoreZone() {
		if (zone != null)
			TimeZone.setDefault(zone);
	}

	private static void choose(String topics) {
		Preferences.getSharedPreferences(Steps.app()).edit().putString("offline_topics", topics).commit();
	}

	/** How many requests since the mark hold all these parts. */
	private static long since(CmsServer server, int mark, String... parts) {
		List<String> requests = server.getRequests();
		// A request counts only if it contains every part. For example, "Tags=12&" matches
		// Tags=12&PageSize=30 but not Tags=121&. The mark must not exceed the current request
		// count.
		return requests.subList(mark, requests.size()).stream().filter(r -> Arrays.stream(parts).allMatch(r::contains)).count();
	}

	/** Opens the flow of this topic as the app does; the flow once it shows this text, or null. */
	private static Activity open(int id, String name, String text) throws Exception {
		// Builds the same intent the app uses to open a topic flow.
		Intent intent = DeepLinkActivity.makeIntent(Steps.app(), Tag.makeTag(Steps.app(), id, name, null), null, 0, -1);
		Activity flow = AppStart.start(intent);
		// Returns null rather than failing after 10 seconds, so callers choose assertNotNull.
		return AppStart.await(() -> AppStart.texts(flow.getWindow().getDecorView()).contains(text), 10000) ? flow : null;
	}

	/** The progress dialog of a download, once it is over; its texts. */
	private static List<String> progress() {
		// This takes the latest dialog at once, so it must be called only after the download has
		// shown its progress dialog. Its texts stay readable after it is dismissed.
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(AppStart.await(() -> !progress.isShowing(), 20000));
		return AppStart.texts(progress.getWindow().getDecorView());
	}

	@Test
	public void savedOnAlarmThenReadOffline() throws Exception {
		CmsServer server = Steps.coldStart();
		choose("12,21");
		AppStart.start(AppStart.launcherIntent());
		// The started service schedules the daily save alarm, which is read next.
		assertTrue(AppStart.await(() -> shadowOf(Steps.app()).peekNextStartedService() != null, 20000));
		Steps.runServices();
		ShadowAlarmManager.ScheduledAlarm alarm = Steps.alarm(OfflineService.ACTION_SAVE);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

		int mark = server.getRequests().size();
		Steps.fire(alarm);
		// Exactly one page-size-30 request per chosen topic.
		assertEquals(1, since(server, mark, "Tags=12&", "PageSize=30", "Source=offline"));
		assertEquals(1, since(server, mark, "Tags=21&", "PageSize=30", "Source=offline"));
		assertTrue("their pictures", since(server, mark, "GET /i.img") > 0);
		Notification n = Steps.notification(NOTIFICATION);
		assertEquals("Saving articles for offline reading", shadowOf(n).getContentTitle().toString());
		assertEquals("Your news of the day is ready.", shadowOf(n).getContentText().toString());

		// one more topic saved from its flow
		Activity flow = open(31, "NBA", "Trade rumours: forward on the move");
		// Saves only this flow's topic, so the progress dialog reads "Topics 1/1".
		flow.onOptionsItemSelected(new RoboMenuItem(R.id.offline));
		assertTrue(progress().contains("Topics 1/1"));

		// no connection: the saved topics read from the cache, the others are empty
		Steps.network(false);
		mark = server.getRequests().size();
		// Topic 12 was saved by the alarm, topic 31 from its flow, and topic 13 never. Offline,
		// topic 13 therefore shows "No articles".
		assertNotNull(open(12, "Premier League", "Captain ruled out for a month"));
		assertNotNull(open(31, "NBA", "Trade rumours: forward on the move"));
		assertNotNull(open(13, "Champions League", "No articles"));
		assertEquals(0, since(server, mark, "/Flow/"));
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
		// With "offline_topics" set to "21", row 7 of the chooser is checked.
		assertEquals("the topics chosen before", "[7]", checked(list));

		// all, then none, then two topics; no pictures
		shadowOf(dialog).clickOnItem(0);
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10]", checked(list));
		shadowOf(dialog).clickOnItem(0);
		assertEquals("[]", checked(list));
		shadowOf(dialog).clickOnItem(7);
		shadowOf(dialog).clickOnItem(9);
		// Clicking the row that holds the check view turns pictures off, so no image is
		// downloaded.
		View pictures = dialog.findViewById(R.id.check);
		((View)pictures.getParent()).performClick();
		assertFalse(((CheckedTextView)pictures).isChecked());
		int mark = server.getRequests().size();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Waits until the progress dialog replaces the chooser, so progress() takes the right
		// dialog.
		assertTrue(AppStart.await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 5000));
		List<String> texts = progress();
		assertTrue(texts.toString(), texts.contains("Topics 2/2"));
		assertFalse(texts.contains("Pictures"));
		assertEquals(1, since(server, mark, "Tags=12&", "Source=offline"));
		assertEquals(1, since(server, mark, "Tags=21&", "Source=offline"));
		// Two requests in all, one per topic, and nothing more tagged offline.
		assertEquals(2, since(server, mark, "Source=offline"));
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
		// The clock reads 12:30, so "6:45" falls on the next day.
		zone = Steps.hour(12);
		choose("12");
		Preferences.getSharedPreferences(Steps.app()).edit().putString("offline_time", "6:45").commit();
		Steps.start(new Intent(Steps.app(), OfflineService.class).setAction(OfflineService.ACTION_SETUP));
		ShadowAlarmManager.ScheduledAlarm alarm = Steps.alarm(OfflineService.ACTION_SAVE);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals("tomorrow 06:45", 6, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, at.get(Calendar.MINUTE));
		// From 12:30 to 06:45 is 18 hours 15 minutes, or 18.25 hours, within a tolerance of 30
		// minutes.
		assertEquals(18.25 * 3600000, alarm.triggerAtTime - System.currentTimeMillis(), 1800000);

		// no connection when the alarm goes off: nothing is asked, the user is told why
		Steps.network(false);
		int requests = server.getRequests().size();
		Steps.fire(alarm);
		// Offline, the only requests allowed are statistics to /phoenix/; no content is requested.
		assertTrue(server.getRequests().stream().skip(requests).allMatch(r -> r.contains("/phoenix/")));
		assertTrue(shadowOf(Steps.notification(NOTIFICATION)).getContentText().toString().contains("Network connection error"));

		// no topic left: the alarm is cancelled
		Steps.network(true);
		choose("");
		// The setup action is rerun with an empty topic list, which removes the save alarm.
		Steps.start(new Intent(Steps.app(), OfflineService.class).setAction(OfflineService.ACTION_SETUP));
		assertNull(Steps.alarm(OfflineService.ACTION_SAVE));
	}
}
