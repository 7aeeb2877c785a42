/*
 * Drives NotificationService under Robolectric through the shared Steps helpers. Each test first
 * calls user() to get a freshly started process with followed topics and a set local hour. It then
 * starts the service with the poll or push action, or fires its alarm. Results are read back from
 * the stub server's request log and from the notifications posted under their ids. Tests that
 * change the hour put the default time zone back in restoreZone.
 */
package com.solvarex.sportsrep.notifs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.ext.preference.Preferences;

import com.solvarex.sportsrep.NewsActivity;
import com.solvarex.sportsrep.SaveActivity;
import com.solvarex.sportsrep.SplashActivity;
import com.solvarex.sportsrep.db.Database;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import appstart.AppStart;
import stubserver.CmsServer;

/** News alerts polled on their alarm, their Share and Save actions, the tap, the push. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	/** Alert ids: the sign bit with the topic id; breaking news keeps the server's id of its tag (-3). */
	private static final int TOPIC = 0x80000000 | 12, BREAKING = 0x80000000 | -3;

	private TimeZone zone;

	@After
	public void restoreZone() {
		// Null only when user() was never called.
		if (zone != null)
			TimeZone.setDefault(zone);
	}

	/** A user who follows these topics, at this local hour, after a former run. */
	private CmsServer user(String topics, int hour) throws Exception {
		// Order matters: coldStart resets statics and stamps the Splash "time" as now, so the user
		// counts as active; the hour and topics are then set on top.
		CmsServer server = Steps.coldStart();
		zone = Steps.hour(hour);
		// "custom_news" is a comma-separated list of topic ids, for example "12,21".
		Preferences.getSharedPreferences(Steps.app()).edit().putString("custom_news", topics).commit();
		return server;
	}

	private static int polls(CmsServer server) {
		// Counts only home-flow requests tagged Source=notifs, so statistics and other traffic do
		// not count. Each poll that reaches the server adds exactly one.
		return (int)server.getRequests().stream().filter(r -> r.contains("/Flow/GetHome") && r.contains("Source=notifs")).count();
	}

	private static void poll() throws Exception {
		// Steps.start runs the service until it stops itself, so the poll's requests are already
		// in the log when this returns.
		Steps.start(new Intent(Steps.app(), NotificationService.class).setAction(NotificationService.ACTION_POLL));
	}

	private static boolean silent(Notification n) {
		// Silent needs both: no sound URI and no DEFAULT_SOUND bit. For example, defaults =
		// DEFAULT_ALL includes the sound bit, so that notification is not silent.
		return n.sound == null && (n.defaults & Notification.DEFAULT_SOUND) == 0;
	}

	private static String text(int id) {
		// Null when nothing is posted under this id, so text() returns null instead of throwing.
		Notification n = Steps.notification(id);
		return n == null ? null : shadowOf(n).getContentText().toString();
	}

	@Test
	public void alertOnPollSaveAndTap() throws Exception {
		CmsServer server = user("12", 12);
		AppStart.start(AppStart.launcherIntent());
		// Splash starts a service once launched; running it schedules the poll alarm read below.
		assertTrue(AppStart.await(() -> shadowOf(Steps.app()).peekNextStartedService() != null, 20000));
		Steps.runServices();
		ShadowAlarmManager.ScheduledAlarm poll = Steps.alarm(NotificationService.ACTION_POLL);
		assertEquals(30 * 60000L, poll.interval);
		// A delta of 30 minutes around 30 minutes accepts any first trigger from now up to 60
		// minutes ahead.
		assertEquals("within the hour", 30 * 60000L, poll.triggerAtTime - System.currentTimeMillis(), 30 * 60000L);

		// an article of the followed topic is published, then the alarm goes off
		server.setTimeOffset(31 * 60000L);
		// The count before firing, so only requests made by this poll are inspected.
		int mark = server.getRequests().size();
		Steps.fire(poll);
		// the poll's first request (statistics go to Phoenix beside it)
		assertTrue(server.getRequests().stream().skip(mark).filter(r -> !r.contains("/phoenix/")).findFirst().get()
				.contains("/Flow/GetHome?Version=104&PackageId=100&RegionId=1&Tags=12_1025%2C-3_1019"));
		Notification n = Steps.notification(TOPIC);
		assertEquals("Premier League", shadowOf(n).getContentTitle().toString());
		assertEquals("Derby moved to Sunday", text(TOPIC));
		assertEquals("Share", n.actions[0].title.toString());
		assertEquals("Save", n.actions[1].title.toString());

		// Save: the article is saved, the user is told, the screen closes at once
		while (shadowOf(Steps.app()).getNextStartedActivity() != null) {
		}
		// The empty loop above drains earlier started activities, so follow returns the one this
		// action starts.
		n.actions[1].actionIntent.send();
		Activity save = AppStart.follow(5000);
		assertTrue(save instanceof SaveActivity);
		assertTrue(save.isFinishing());
		assertEquals("Article saved", ShadowToast.getTextOfLatestToast());
		assertEquals("Derby moved to Sunday", Database.loadNews(Steps.app()).get(0).title);

		// the tap goes through the service to the deep link, which opens the article
		n.contentIntent.send();
		// The tap intent targets the service, so it has to run before the deep link activity
		// appears.
		Steps.runServices();
		Activity news = AppStart.follow(5000);
		assertTrue(news instanceof NewsActivity);
		assertTrue(AppStart.await(() -> AppStart.texts(news.getWindow().getDecorView()).contains("The derby has been moved to Sunday afternoon for safety reasons."), 10000));
	}

	@Test
	public void nightAndInactiveUser() throws Exception {
		CmsServer server = user("12", 23);
		int before = polls(server);
		poll();
		// At 23:30 with the default settings, the poll returns without asking the server.
		assertEquals("no poll at night", before, polls(server));
		Preferences.getSharedPreferences(Steps.app()).edit().putBoolean("notifs_silent", false).commit();
		poll();
		assertEquals("night alerts allowed", before + 1, polls(server));

		// At 07:30 the night window still applies once "notifs_silent" is set back to true; at
		// 08:30 polling resumes.
		Steps.hour(7);
		Preferences.getSharedPreferences(Steps.app()).edit().putBoolean("notifs_silent", true).commit();
		poll();
		assertEquals("07:30 is night", before + 1, polls(server));
		Steps.hour(8);
		poll();
		assertEquals(before + 2, polls(server));

		// The last launch is moved 91 days back, and then 89 days back. The inactivity cutoff
		// therefore lies between these two ages.
		Preferences.getSharedPreferences(Steps.app(), SplashActivity.class).edit().putLong("time", System.currentTimeMillis() - 91 * 86400000L).commit();
		poll();
		assertEquals("no poll for a user away 91 days", before + 2, polls(server));
		Preferences.getSharedPreferences(Steps.app(), SplashActivity.class).edit().putLong("time", System.currentTimeMillis() - 89 * 86400000L).commit();
		poll();
		assertEquals(before + 3, polls(server));
	}

	@Test
	public void newArticleWatermark() throws Exception {
		CmsServer server = user("12,21", 12);
		// With the server clock at offset 0, the topic's newest article is not yet newer than what
		// the user has seen, so nothing is posted.
		poll();
		assertNull("nothing new", Steps.notification(TOPIC));

		server.setTimeOffset(31 * 60000L);
		poll();
		assertFalse("the first alert of a poll sounds", silent(Steps.notification(TOPIC)));
		assertEquals("Derby moved to Sunday", text(BREAKING));
		assertTrue("the next ones are silent", silent(Steps.notification(BREAKING)));
		assertNull(Steps.notification(0x80000000 | 21));

		((NotificationManager)Steps.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		poll();
		assertNull("the same top article alerts once", Steps.notification(TOPIC));

		// At 121 minutes, topic 21 gets a new top article. Topic 12's top article is unchanged, so
		// only 21 alerts.
		server.setTimeOffset(121 * 60000L);
		poll();
		assertEquals("Order of play announced", text(0x80000000 | 21));
		assertNull(Steps.notification(TOPIC));
	}

	@Test
	public void push() throws Exception {
		user("", 23);
		Intent push = new Intent(Steps.app(), NotificationService.class).setAction(NotificationService.ACTION_PUSH);
		// A push with its own tag is posted under that tag's id: the sign bit with 14.
		Steps.start(new Intent(push).putExtra("articleId", "1012").putExtra("tagId", "14").putExtra("tagName", "Transfers"));
		Notification n = Steps.notification(0x80000000 | 14);
		assertEquals("Transfers", shadowOf(n).getContentTitle().toString());
		assertEquals("Striker completes move across the city", text(0x80000000 | 14));
		// The hour is still 23:30, so the pushed alert is posted without sound.
		assertTrue("silent at night", silent(n));

		Steps.hour(12);
		// A push that has only an article id gets the "Breaking news" title and its own id, and
		// sounds at midday.
		Steps.start(new Intent(push).putExtra("articleId", "1019"));
		n = Steps.notification(0x80000000 | -1003);
		assertEquals("Breaking news", shadowOf(n).getContentTitle().toString());
		assertEquals("Top seed withdraws with injury", text(0x80000000 | -1003));
		assertFalse(silent(n));

		// A bare message is posted under the sign bit alone, and its tap opens SplashActivity.
		Steps.start(new Intent(push).putExtra("message", "Cup final tonight"));
		n = Steps.notification(0x80000000);
		assertEquals("Cup final tonight", text(0x80000000));
		assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
