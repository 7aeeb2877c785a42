package com.solvarex.sportsrep.notifs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.ext.net.HttpClient;
import android.ext.preference.Preferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.solvarex.sportsrep.BaseActivity;
import com.solvarex.sportsrep.SplashActivity;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Cache;
import com.solvarex.sportsrep.cms.Provider;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import appstart.AppStart;
import stubserver.CmsServer;

/** Steps shared by the notification and offline tests: a new process, services run as the system runs them, alarms, the clock. */
public final class Steps {

	private static int startId;

	private Steps() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A new process of a user who used the app a moment ago, online: the statics former tests left are dropped
	 * (with the connectivity watch that HttpClient keeps), the content's clock is now.
	 */
	public static CmsServer coldStart() throws Exception {
		ReflectionHelpers.setStaticField(API.class, "REGION_ID", null);
		ReflectionHelpers.setStaticField(API.class, "USER_ID", null);
		ReflectionHelpers.setStaticField(API.class, "PROVIDERS", new ArrayList<Provider>());
		for (String field : new String[] { "m_favorites", "m_filter", "m_savedNews", "m_flags" })
			ReflectionHelpers.setStaticField(BaseActivity.class, field, null);
		ReflectionHelpers.setStaticField(Cache.class, "m_helper", null);
		ReflectionHelpers.setStaticField(HttpClient.class, "m_manager", null);
		ReflectionHelpers.setStaticField(HttpClient.class, "m_active", null);
		network(true);
		CmsServer server = AppStart.server();
		server.setFailure(0);
		server.setTimeOffset(0);
		Preferences.getSharedPreferences(app(), SplashActivity.class).edit().putLong("time", System.currentTimeMillis()).commit();
		return server;
	}

	/** The network goes up or down, and the system sends its sticky connectivity broadcast. */
	@SuppressWarnings("deprecation")
	public static void network(boolean up) {
		ConnectivityManager manager = (ConnectivityManager)app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the services the app has started, each as the system would (created, then given its start command),
	 * until they have done their work and stopped themselves, and then those they started in turn.
	 */
	@SuppressWarnings("unchecked")
	public static void runServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		while (shadowOf(app()).peekNextStartedService() != null) {
			List<Service> running = new ArrayList<Service>();
			Intent intent;
			while ((intent = shadowOf(app()).getNextStartedService()) != null) {
				Class<? extends Service> cls = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
				running.add(Robolectric.buildService(cls, intent).create().startCommand(0, ++startId).get());
			}
			AppStart.await(() -> running.stream().allMatch(service -> shadowOf(service).isStoppedBySelf()), 20000);
		}
	}

	/** The service is started with this intent, as another program or the app itself would, and runs. */
	public static void start(Intent intent) throws Exception {
		app().startService(intent);
		runServices();
	}

	public static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager)app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The scheduled alarm whose intent has this action (and this id extra, when one is given), or null. */
	public static ShadowAlarmManager.ScheduledAlarm alarm(String action, int... id) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (action.equals(intent.getAction()) && (id.length == 0 || intent.getIntExtra("notif.intent.extra.ID", -1) == id[0]))
				return alarm;
		}
		return null;
	}

	/** The alarm goes off: its intent is delivered and the services it starts run. */
	public static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		alarms().fireAlarm(alarm);
		runServices();
	}

	public static Notification notification(int id) {
		return shadowOf((NotificationManager)app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** The local clock shows this hour (and half past) now: the default time zone is set so. Returns the former zone. */
	public static TimeZone hour(int hour) {
		TimeZone former = TimeZone.getDefault();
		long utc = System.currentTimeMillis() % 86400000L;
		long offset = ((hour * 60 + 30) * 60000L - utc + 86400000L * 2) % 86400000L;
		if (offset > 43200000L)
			offset -= 86400000L;
		TimeZone.setDefault(new SimpleTimeZone((int)offset, "T"));
		return former;
	}
}
