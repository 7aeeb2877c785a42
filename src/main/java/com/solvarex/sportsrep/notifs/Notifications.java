/*
 * Posts notifications and schedules them as broadcast alarms that come back to this same receiver,
 * keeping each alarm in the "alarm" preferences keyed by its id so that it can be restored.
 * scheduleNotification packs id, title, message, target intent, trigger time and repeat period
 * into an explicit intent, arms it with AlarmManager and saves it. When that broadcast arrives,
 * the notification is posted and the stored copy is either moved to its next trigger time or
 * erased. After a boot or a package replace, the service is started and the stored alarms for ids
 * 0 and 1 are armed again. cancelNotification removes the shown notification, the alarm and the
 * stored entries for an id.
 */
package com.solvarex.sportsrep.notifs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.ext.content.IntentUtils;
import android.ext.preference.Preferences;
import android.ext.support.AlarmManagerCompat;
import android.ext.text.Html;
import android.ext.text.format.NumberFormat;
import android.ext.util.Config;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.DateUtils;

import com.solvarex.sportsrep.R;

import java.util.Calendar;

public class Notifications extends BroadcastReceiver {

    /**
     * The action and extras carried by every alarm broadcast. TIME is an absolute wall-clock time
     * in milliseconds, and DELAY is the repeat period in milliseconds, where 0 means the alarm
     * fires once.
     */
    private static final String ACTION_SEND_NOTIFICATION = "notif.intent.action.SEND_NOTIFICATION";
    private static final String EXTRA_ID = "notif.intent.extra.ID";
    private static final String EXTRA_TITLE = "notif.intent.extra.TITLE";
    private static final String EXTRA_MESSAGE = "notif.intent.extra.MESSAGE";
    private static final String EXTRA_INTENT = "notif.intent.extra.INTENT";
    private static final String EXTRA_TIME = "notif.intent.extra.TIME";
    private static final String EXTRA_DELAY = "notif.intent.extra.DELAY";

    /**
     * Hours on a 24-hour clock. In this code they are only read back through the two getters at
     * the end.
     */
    static final int SILENT_HOURS_START = 22;       // 24h
    static final int SILENT_HOURS_END = 8;          // 24h

    /**
     * Fixed when the class loads, so every call to the windowed computeTriggerAtTime within one
     * process gets the same offset.
     */
    private static final long RND = System.currentTimeMillis();
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Boot and package replacement both rebuild the service and the alarms. Any other action
        // is ignored.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            onStartService(context);
        }
        else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            onStartService(context);
        }
        else if (action.equals(ACTION_SEND_NOTIFICATION)) {
            onSendNotification(context,intent);
        }
    }

    private static void onStartService(Context context) {
        try {
            // start service
            Intent service = new Intent(context,NotificationService.class);
            // The service is started with an explicit setup action. What it does with that action
            // is up to NotificationService.
            service.setAction("notifs.intent.action.SETUP");
            context.startService(service);
            // schedule alarms
            for (int i=0; i<2; i++) {
                Intent alarm = loadAlarm(context,i);
                if (alarm != null) {
                    long time = alarm.getLongExtra(EXTRA_TIME, 0);
                    long delay = alarm.getLongExtra(EXTRA_DELAY, 0);
                    schedule(context,alarm,time,delay);
                }
            }
        }
        catch (Exception e) {
            // An exception from starting the service or from scheduling ends the loop at that
            // point, and it is only logged.
            Log.e(e);
        }
    }

    private static void onSendNotification(Context context, Intent alarm) {
        try {
            // send notification
            sendNotification(context,
                    alarm.getIntExtra(EXTRA_ID,0),
                    alarm.getCharSequenceExtra(EXTRA_TITLE),
                    alarm.getCharSequenceExtra(EXTRA_MESSAGE),
                    (Intent)alarm.getParcelableExtra(EXTRA_INTENT));
            // reschedule or clean up
            int id = alarm.getIntExtra(EXTRA_ID, 0);
            // The id is read again here because it is the key for the stored entry, which is
            // updated or removed below.
            long time = alarm.getLongExtra(EXTRA_TIME, 0);
            long delay = alarm.getLongExtra(EXTRA_DELAY, 0);
            // For a repeating alarm, the stored time is stepped forward by whole periods until it
            // is strictly after now. For example, time 1000, delay 500 and now 2200 give 1500,
            // then 2000, then 2500.
            if (delay != 0) {
                long now = System.currentTimeMillis();
                while (time<=now) {
                    time += delay;
                }
                // Only the saved copy changes here, because the repeating AlarmManager alarm keeps
                // its own schedule. The saved time is what onStartService arms after a reboot.
                alarm.putExtra(EXTRA_TIME, time);
                saveAlarm(context,id,alarm);
            }
            else {
                // A one-shot alarm has fired for good, so all of its keys are dropped.
                clearAlarm(context,id);
            }
        }
        catch (Exception e) {
            Log.e(e);
        }
    }

    public static void startService(Context context) {
        onStartService(context);
    }

    /**
     * Returns true only if the wearable companion package is installed. getPackageInfo throws
     * NameNotFoundException when it is absent, and that exception leaves the result false.
     */
    public static boolean isWearableEnabled(Context context) {
        boolean wearable = false;
        try {
            PackageManager pm = context.getPackageManager();
            String package_name = "com.google.android.wearable.app";
            pm.getPackageInfo(package_name, 0);
            // enable if available...
            wearable = true;
        }
        catch (PackageManager.NameNotFoundException e) { /* ignore */ }
        return wearable;
    }

    /**
     * Looks up a resource whose full name is the given icon's name plus "_big", so
     * "pkg:drawable/ic_reply" becomes "pkg:drawable/ic_reply_big". getIdentifier returns 0 when no
     * such resource exists.
     */
    private static int bigIcon(Context context, int icon) {
        int big_icon = 0;
        String icon_name = context.getResources().getResourceName(icon)+"_big";
        big_icon = context.getResources().getIdentifier(icon_name,null,null);
        return big_icon;
    }

    public static void sendNotification(Context context, int id, CharSequence title, CharSequence msg, Intent intent) {
         // Gives a plain notification: no large icon, big text, background, count or actions, no
         // heads-up, no sound, and it alerts only once.
         sendNotification(context,id,null,title,msg,null,null,0,false,true,null,intent,0,null,null,0,null,null);
    }

    public static void sendNotification(Context context, int id, Bitmap icon, CharSequence title, CharSequence msg, CharSequence btxt, Bitmap background, int nb, boolean heads_up, boolean once, String sound, Intent intent, int icon1, CharSequence label1, Intent action1, int icon2, CharSequence label2, Intent action2) {
        // build notification
        NotificationBuilder builder = new NotificationBuilder(context);
        // -- title & detail
        builder.setColor(context.getResources().getColor(R.color.notif_background));
        builder.setSmallIcon(R.drawable.notif_icon);
        if (icon!=null) {
            builder.setLargeIcon(icon);
        }
        builder.setTicker(title + ": " + msg);
        builder.setContentTitle(title);
        builder.setContentText(msg);
        if (btxt!=null) {
            // The expanded text shows the message in bold with btxt on the next line. Both strings
            // are parsed as HTML, so any markup inside them takes effect.
            builder.setBigText(Html.fromHtml("<b>"+msg+"</b><br>"+btxt));
        }
        // -- background
        if (background!=null) {
            builder.setWearableBackground(background);
        }
        // -- number
        if (nb>1) {
            // The count shows as content info and as the number only when it is above 1, so 0 and
            // 1 show nothing.
            builder.setContentInfo(NumberFormat.ellipsize(nb,100));
        }
        // -- auto-cancel
        builder.setAutoCancel(true);
        // -- heads-up
        if (heads_up && Config.API_LEVEL>=21) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        // -- alert once only
        builder.setOnlyAlertOnce(once);
        // -- number
        if (nb>1) {
            builder.setNumber(nb);
        }
        // -- sound
        builder.setDefaults("default".equals(sound)? Notification.DEFAULT_SOUND : 0);
        builder.setLights(context.getResources().getColor(R.color.notif_lights),300,1000);
        builder.setSound(sound!=null && !"default".equals(sound)? Uri.parse("android.resource://"+context.getPackageName()+"/raw/"+sound) : null);
        // -- when
        builder.setWhen(System.currentTimeMillis());
        // -- actions
        if (intent!=null) {
            // Each pending intent is built with the notification id and FLAG_UPDATE_CURRENT.
            PendingIntent _intent = IntentUtils.getPendingIntent(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(_intent);
        }
        if (action1!=null) {
            PendingIntent _action1 = IntentUtils.getPendingIntent(context, id, action1, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(icon1,label1,_action1);
            // The wearable copy of an action uses the "_big" variant of its icon, found by
            // bigIcon.
            builder.addWearableAction(bigIcon(context,icon1),label1,_action1);
        }
        if (action2!=null) {
            PendingIntent _action2 = IntentUtils.getPendingIntent(context, id, action2, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(icon2,label2,_action2);
            builder.addWearableAction(bigIcon(context,icon2),label2,_action2);
    }
        // post notification
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Posting again with an id that is already shown replaces that notification.
        manager.notify(id, builder.build());
    }

    /**
     * Rebuilds an alarm intent from its four keys. The inner intent, the time and the delay are
     * stored apart and put back as extras. Any exception while reading or parsing gives null,
     * which callers treat as no alarm.
     */
    private static Intent loadAlarm(Context context, int id) {
        Intent alarm = null;
        try {
            SharedPreferences prefs = Preferences.getSharedPreferences(context,"alarm");
            alarm = IntentUtils.parseUri(prefs.getString("alarm."+id, null));
            alarm.putExtra(EXTRA_INTENT, IntentUtils.parseUri(prefs.getString("intent."+id, null)));
            alarm.putExtra(EXTRA_TIME, prefs.getLong("time." + id, 0));
            alarm.putExtra(EXTRA_DELAY, prefs.getLong("delay." + id, 0));
        }
        catch (Exception e) {
            alarm = null;
        }
        return alarm;
    }

    /**
     * Writes four keys per id, for example "alarm.1", "intent.1", "time.1" and "delay.1". apply()
     * writes them asynchronously.
     */
    private static void saveAlarm(Context context, int id, Intent alarm) {
        SharedPreferences.Editor editor = Preferences.getSharedPreferences(context,"alarm").edit();
        editor.putString("alarm."+id, IntentUtils.toUri(alarm));
        editor.putString("intent."+id, IntentUtils.toUri((Intent)alarm.getParcelableExtra(EXTRA_INTENT)));
        editor.putLong("time."+id, alarm.getLongExtra(EXTRA_TIME,0));
        editor.putLong("delay."+id, alarm.getLongExtra(EXTRA_DELAY,0));
        editor.apply();
    }
    
    private static void clearAlarm(Context context, int id) {
        SharedPreferences.Editor editor = Preferences.getSharedPreferences(context,"alarm").edit();
        editor.remove("alarm."+id);
        editor.remove("intent."+id);
        editor.remove("time." + id);
        editor.remove("delay." + id);
        editor.apply();
    }

    /**
     * Adds a fixed offset in [0, window) taken from RND, which is positive. The window must not be
     * zero, because it is the divisor of the modulus.
     */
    public static long computeTriggerAtTime(long time, long window, long delay) {
        return computeTriggerAtTime(time,delay) + RND % window;
    }
    
    /**
     * Here, time is an offset in milliseconds from today's local midnight. The result lies on the
     * grid midnight+time+k*delay. Starting from a past point, it returns the first grid point
     * strictly after now: 09:00 with a 1 h delay and now at 13:30 gives 14:00. Starting from a
     * future point, it returns the earliest grid point at or after now: 20:00 becomes 14:00. The
     * delay must not be zero.
     */
    public static long computeTriggerAtTime(long time, long delay) {
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        
        long t0 = cal.getTimeInMillis() + time;
        if (t0 < now) {
            long d = now - t0;
            t0 += d -d%delay + delay;
        }
        else {
            long d = t0 - now;
            t0 -= d -d%delay;
        }
        return t0;
    }
    
    private static String format(Context context, long time) {
        // Used only to make the scheduling log message readable.
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_NUMERIC_DATE|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_TIME);
    }
    
    /**
     * The time must already be absolute wall-clock milliseconds, because it goes straight to an
     * RTC alarm. The intent names this class explicitly, so the broadcast comes back to onReceive.
     */
    public static void scheduleNotification(Context context, int id, CharSequence title, CharSequence msg, Intent intent, long time, long delay) {
        Intent alarm = new Intent(context,Notifications.class);
        alarm.setAction(ACTION_SEND_NOTIFICATION);
        alarm.putExtra(EXTRA_ID, id);
        alarm.putExtra(EXTRA_TITLE, title);
        alarm.putExtra(EXTRA_MESSAGE, msg);
        alarm.putExtra(EXTRA_INTENT, intent);
        alarm.putExtra(EXTRA_TIME, time);
        alarm.putExtra(EXTRA_DELAY, delay);
        schedule(context,alarm,time,delay);
        saveAlarm(context, id, alarm);
    }

    private static void schedule(Context context, Intent alarm, long time, long delay) {
        Log.d("Scheduling notification alarm (time=" + format(context, time) + " delay=" + delay + ")");
        AlarmManagerCompat manager = AlarmManagerCompat.from(context);
        // The id is used as the request code, so each id has its own alarm. Scheduling the same id
        // again replaces the earlier alarm, and FLAG_UPDATE_CURRENT puts in the new extras.
        PendingIntent _alarm = PendingIntent.getBroadcast(context, alarm.getIntExtra(EXTRA_ID, 0), alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        // A one-shot alarm uses RTC, which does not wake the device. A repeating alarm uses
        // RTC_WAKEUP.
        if (delay==0) {
            manager.setExact(AlarmManager.RTC, time, _alarm);
        }
        else {
            manager.setExactRepeating(AlarmManager.RTC_WAKEUP, time, delay, _alarm);
        }
    }

    public static void cancelNotification(Context context, int id) {
        // cancel notification
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.cancel(id);
        // cancel alarm
        Intent alarm = loadAlarm(context,id);
        if (alarm!=null) {
            unschedule(context,alarm);
            clearAlarm(context,id);
        }
    }

    /**
     * Cancels only because the PendingIntent is rebuilt with the id as request code and an intent
     * of the same action and component as when scheduled; extras play no part in matching.
     */
    private static void unschedule(Context context, Intent alarm) {
        Log.d("Canceling notification alarm");
        AlarmManagerCompat manager = AlarmManagerCompat.from(context);
        PendingIntent _alarm = PendingIntent.getBroadcast(context, alarm.getIntExtra(EXTRA_ID, 0), alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.cancel(_alarm);
    }

    public static void playNotification(Context context, CharSequence sound) {
        Uri uri;
        // "default" uses the system notification sound. Any other name is read as a raw resource
        // of this package, in the same way as in sendNotification.
        if (sound.equals("default")) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        else {
            uri = Uri.parse("android.resource://"+context.getPackageName()+"/raw/"+sound);
        }
        if (uri!=null) {
            try {
                Ringtone notification = RingtoneManager.getRingtone(context.getApplicationContext(),uri);
                // getRingtone can return null, for example when the URI cannot be played. The
                // catch then skips playback without any effect.
                notification.play();
            }
            catch (NullPointerException e) {
                // ignore
            }
        }
    }

    public static int getSilentHoursStart() {
        return SILENT_HOURS_START;
    }

    public static int getSilentHoursEnd() {
        return SILENT_HOURS_END;
    }

}
