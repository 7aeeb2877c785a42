package com.solvarex.sportsrep.notifs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.ext.preference.Preferences;

import com.solvarex.sportsrep.HomeActivity;
import com.solvarex.sportsrep.SplashActivity;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import appstart.AppStart;

/** The wake-up reminder and the daily digest, scheduled from Splash on their own alarms, fired, rebuilt after boot. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private static final String SEND = "notif.intent.action.SEND_NOTIFICATION";

	private TimeZone zone;

	@After
	public void restoreZone() {
		if (zone != null)
			TimeZone.setDefault(zone);
	}

	/** The next activity the app starts, unstarted. */
	private static Intent next() throws Exception {
		Steps.runServices();
		Intent[] next = new Intent[1];
		AppStart.await(() -> (next[0] = shadowOf(Steps.app()).getNextStartedActivity()) != null, 5000);
		return next[0];
	}

	/** A restart: alarms are gone until the system's BOOT_COMPLETED broadcast has the app set them again. */
	private static void reboot() throws Exception {
		AlarmManager manager = (AlarmManager)Steps.app().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : Steps.alarms().getScheduledAlarms())
			manager.cancel(alarm.operation);
		Steps.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Steps.runServices();
	}

	@Test
	public void remindersFromSplashFiredAndRebuilt() throws Exception {
		Steps.coldStart();
		zone = Steps.hour(12);
		AppStart.start(AppStart.launcherIntent());
		assertTrue(AppStart.await(() -> Steps.alarm(SEND, 1) != null, 20000));
		Steps.runServices();
		ShadowAlarmManager.ScheduledAlarm wakeup = Steps.alarm(SEND, 0), digest = Steps.alarm(SEND, 1);
		assertEquals(0, wakeup.interval);
		assertEquals(7 * 86400000L, wakeup.triggerAtTime - System.currentTimeMillis(), 60000);
		assertEquals(AlarmManager.INTERVAL_DAY, digest.interval);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(digest.triggerAtTime);
		assertEquals("tomorrow 08:00", 8, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(19.5 * 3600000, digest.triggerAtTime - System.currentTimeMillis(), 3600000);

		reboot();
		assertNotNull(Steps.alarm(NotificationService.ACTION_POLL));
		assertNotNull(Steps.alarm(SEND, 0));
		digest = Steps.alarm(SEND, 1);
		assertEquals(AlarmManager.INTERVAL_DAY, digest.interval);

		// the digest: its tap opens Home on the digest
		while (shadowOf(Steps.app()).getNextStartedActivity() != null) {
		}
		Steps.fire(digest);
		Notification n = Steps.notification(1);
		assertEquals("Daily digest", shadowOf(n).getContentTitle().toString());
		assertEquals("Your news of the day is ready.", shadowOf(n).getContentText().toString());
		n.contentIntent.send();
		Intent home = next();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("digest", home.getStringExtra("arg0"));

		// the wake-up reminder (set again as the app opened): its tap starts the app; it is not set again after the next boot
		Steps.fire(Steps.alarm(SEND, 0));
		n = Steps.notification(0);
		assertEquals("Your news of the day is ready.", shadowOf(n).getContentText().toString());
		n.contentIntent.send();
		assertEquals(SplashActivity.class.getName(), next().getComponent().getClassName());
		reboot();
		assertNull(Steps.alarm(SEND, 0));
		assertNotNull(Steps.alarm(SEND, 1));
	}

	@Test
	public void eachReminderOnItsOwnAlarm() throws Exception {
		Steps.coldStart();
		SplashActivity.startNotifications(Steps.app());
		assertNotNull(Steps.alarm(SEND, 0));
		assertNotNull(Steps.alarm(SEND, 1));

		// the digest turned off: its alarm goes, the wake-up reminder stays
		Preferences.getSharedPreferences(Steps.app()).edit().putBoolean("digest", false).commit();
		SplashActivity.startNotifications(Steps.app());
		assertNotNull(Steps.alarm(SEND, 0));
		assertNull(Steps.alarm(SEND, 1));

		// every notification kind off: no reminder either
		Preferences.getSharedPreferences(Steps.app()).edit().putBoolean("breaking_news", false).commit();
		SplashActivity.startNotifications(Steps.app());
		assertNull(Steps.alarm(SEND, 0));
	}
}
