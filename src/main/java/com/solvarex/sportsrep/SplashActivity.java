/*
 * Runs the app's start-up sequence behind an animated splash screen. When the icon slide ends,
 * setState walks four steps in order: it opens an API session in an async task, offers an app
 * update, shows a full-page advert, then starts background services and the target activity.
 * m_state holds the current step, and each step that waits for the user or the network resumes by
 * calling setState(m_state + 1) from its callback. A counter shared by the session task and the
 * advert decides when the progress bar is visible. The static startServices and startNotifications
 * can also be called from elsewhere with any Context to register sync, offline work and the
 * wake-up and daily digest notifications.
 */
package com.solvarex.sportsrep;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.content.IntentUtils;
import android.ext.os.AsyncTask;
import android.ext.preference.Preferences;
import android.ext.util.Log;
import android.ext.view.animation.SimpleAnimationListener;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.solvarex.sportsrep.accounts.AccountManager;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Advert;
import com.solvarex.sportsrep.notifs.NotificationService;
import com.solvarex.sportsrep.notifs.Notifications;
import com.solvarex.sportsrep.offline.Offline;
import com.solvarex.sportsrep.stats.Stats;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Manages splash screen.
 * <p>
 * Shows full page ads to free users if provided by CMS.
 */
public class SplashActivity extends InterstitialActivity {

    private static final int FADE_DURATION = 500; // Milliseconds
    private static final int SLIDE_DURATION = 500; // Milliseconds
    /**
     * The product is 28,800,000, which fits in an int; it is passed to
     * Notifications.computeTriggerAtTime together with a one-day interval.
     */
    private static final int NOTIFICATION_TIME = 8 * 3600 * 1000; // 8am in milliseconds
    /**
     * Each call to startNotifications sets the wake-up trigger to the current time plus this week.
     */
    private static final long NOTIFICATION_DELAY = DateUtils.WEEK_IN_MILLIS;

    /**
     * Optional Parcelable Intent that startIntent launches instead of the home or wizard screen.
     */
    public static final String EXTRA_INTENT = "intent";
    /**
     * Launch origin label passed to API.getSession and Stats; the value "background" makes
     * startIntent finish without opening any screen.
     */
    public static final String EXTRA_SOURCE = "source";

    private Intent m_intent = null;
    private String m_source = null;
    /**
     * Current start-up step, 0 to 3; it must be set before a step waits, because every resume
     * callback computes the next step from it.
     */
    private int m_state = 0;
    /**
     * True on first run or when the wizard is pending; it suppresses the interstitial and sends
     * startIntent to WizardActivity.
     */
    private boolean m_wizard = false;

    private View m_progress;
    /**
     * Number of unmatched showProgress(true) calls; the bar is shown while this is above zero.
     */
    private int m_count = 0;

    @Override
    protected void onCreate(Bundle state, Object[] args) {
        // Setup UI
        setContentView(R.layout.splash);

        // Get arguments
        Intent intent = getIntent();
        // Null when the caller supplied no intent, in which case startIntent falls back to the
        // other destinations.
        m_intent = intent.getParcelableExtra(EXTRA_INTENT);
        m_source = intent.getStringExtra(EXTRA_SOURCE);

        SharedPreferences preferences = getPreferences();
        // The "time" key is written in onSavePreferences, so the wizard path is taken until that
        // key exists.
        m_wizard = (WizardActivity.isPending(this) || !preferences.contains("time"));

        // Show or hide publisher
        View publisher = findViewById(R.id.publisher);
        // The publisher view is shown only when the publisher name differs from the app name.
        publisher.setVisibility(!getPublisherName().equals(getAppName()) ? View.VISIBLE : View.GONE);

        // Set version
        TextView version = (TextView)findViewById(R.id.version);
        version.setText(getAppVersion());

        // Animate splash screen
        Animation a1 = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.ABSOLUTE, 0);
        // The icon slides up from one of its own heights below its place.
        a1.setInterpolator(new DecelerateInterpolator());
        a1.setDuration(SLIDE_DURATION);
        // Start-up begins only when the icon slide finishes, SLIDE_DURATION (500 ms) after
        // onCreate starts it.
        a1.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Start application
                setState(0);
            }
        });

        // The baseline slides down from one height above, mirroring the icon, and copies its
        // interpolator and duration so both arrive together.
        Animation a2 = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.RELATIVE_TO_SELF, -1, Animation.ABSOLUTE, 0);
        a2.setInterpolator(a1.getInterpolator());
        a2.setDuration(a1.getDuration());

        // The sponsor view fades in from fully transparent to opaque.
        Animation a3 = new AlphaAnimation(0, 1);
        a3.setInterpolator(new AccelerateInterpolator());
        a3.setDuration(FADE_DURATION);

        findViewById(R.id.icon).startAnimation(a1);
        findViewById(R.id.baseline).startAnimation(a2);
        findViewById(R.id.sponsor).startAnimation(a3);
    }

    /**
     * Cases 1 and 2 deliberately fall through when they have nothing to show. For example, with no
     * newer server version and a premium user, setState(1) runs checkUpdate (false), then
     * showInterstitial (false), then case 3, all in one call. Case 0 always breaks, because the
     * session task advances the state itself.
     */
    private void setState(int state) {
        switch (state) {
            case 0: {
                // Session
                m_state = 0;
                // The billing refresh is requested with a null listener, so start-up does not wait
                // for it.
                refreshBilling();
                startSession();
                break;
            }
            case 1: {
                // Update check
                m_state = 1;
                if (checkUpdate())
                    break; // wait for the update dialog to continue
            }
            case 2: {
                // Interstitial advert
                m_state = 2;
                if (showInterstitial())
                    break; // wait for the interstitial to close
            }
            case 3: {
                // Start intent
                m_state = 3;
                startServices(this);
                startIntent();
                break;
            }
        }
    }

    private void refreshBilling() {
        if (isBillingSupported(this))
            getBillingClient(this).refresh(null);
    }

    /**
     * Call-back to show or hide progress bar.
     *
     * @param visible Visibility flag.
     */
    private void showProgress(boolean visible) {
        // Setup progress bar
        if (m_progress == null)
            m_progress = findViewById(R.id.progress);

        // Worked order on a free user's start: the session task shows the bar (1),
        // onProgressUpdate reaches showInterstitial, which shows it again (2), onPostExecute hides
        // it (1), and onInterstitialShown hides it (0), so the bar stays visible until the advert
        // appears.
        if (visible) {
            // Show progress bar
            if (m_count == 0)
                m_progress.setVisibility(View.VISIBLE);
            m_count++;
        } else {
            // Hide progress bar
            m_count--;
            if (m_count == 0)
                m_progress.setVisibility(View.GONE);
        }
    }

    /**
     * Starts API session.
     */
    private void startSession() {
        // Captured before the task starts and passed to Stats.onOpenSession with the source.
        final long start = System.currentTimeMillis();

        // The session call runs in doInBackground. Its outcome, null on success or the caught
        // exception, reaches onProgressUpdate through publishProgress, and that is where the next
        // step is chosen.
        new AsyncTask<Exception>(this) {
            @Override
            protected void onPreExecute() {
                // Show progress
                showProgress(true);
            }

            @Override
            protected void doInBackground() {
                try {
                    // Start session
                    API.getSession(SplashActivity.this, m_source);
                    // Publish success
                    publishProgress(null);
                } catch (Exception ex) {
                    // Publish failure
                    publishProgress(ex);
                }
            }

            @Override
            protected void onProgressUpdate(Exception ex) {
                // Stats are recorded whether or not the session succeeded, and the source defaults
                // to "launcher". onInstall fires only while the stored session count is still 0,
                // which is before the first increment.
                Stats.onOpenSession(SplashActivity.this, start, (m_source != null ? m_source : "launcher"));
                if (getSessionCount() == 0)
                    Stats.onInstall(SplashActivity.this);
                incSessionCount();

                // Initialize stats tracker
                Stats.onOpenSplash();

                // An IOException gets the generic connection message, and any other exception
                // shows its full throwable string.
                if (ex != null) {
                    // Show error message
                    String message;
                    if (ex instanceof IOException) {
                        message = getString(R.string.connection_error);
                    } else {
                        message = Log.getThrowableString(ex);
                    }
                    Log.e(ex);
                    // Dismissing the warning still advances the state, so a failed session never
                    // blocks start-up.
                    showWarningMessage(getString(R.string.dialog_error_title), message, new Runnable() {
                        public void run() {
                            // Ignore API error and continue
                            setState(m_state + 1);
                        }
                    });
                } else {
                    // Continue start-up
                    setState(m_state + 1);
                }
            }

            // Runs after onProgressUpdate in this flow, which is why the counter can reach 2
            // before this decrement.
            @Override
            protected void onPostExecute() {
                // Hide progress
                showProgress(false);
            }
        }.execute();
    }

    /**
     * Downloads application from store.
     *
     * @param url Application URL.
     */
    private void downloadApp(final String url) {
        // URLs that are not market: URLs need a confirmation before they open, while market: URLs
        // open at once. In both cases the activity finishes and start-up does not continue.
        if (!url.startsWith("market://")) {
            showWarningMessage(getString(R.string.install_app), new Runnable() {
                public void run() {
                    platformRequest(url);
                    finish();
                }
            });
        } else {
            platformRequest(url);
            finish();
        }
    }

    /**
     * Checks for application updates.
     *
     * @return True if update is needed, false otherwise.
     */
    private boolean checkUpdate() {
        boolean update = false;
        // May be null, in which case no update is offered.
        String version = API.getAppVersion();
        String appVersion = getAppVersion();
        // Versions are compared part by part as numbers, e.g. "2.9" < "2.10". A
        // null server version means no update is offered.
        if (version != null && compareVersions(appVersion, version) < 0) {
            // New version available for download
            showDialog(new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_update_app_title))
                    .setMessage(getString(R.string.update_app))
                    .setPositiveButton(R.string.now, new DialogInterface.OnClickListener() {
                        // Choosing "now" opens the store URL and finishes the activity without
                        // advancing the state.
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Download application from store
                            String url = API.getUrl("market");
                            downloadApp(url);
                        }
                    }).setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                        // Choosing "later" moves on to the interstitial step.
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Continue start-up
                            setState(m_state + 1);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Dismissing the dialog without choosing a button also continues start-up.
                        public void onCancel(DialogInterface dialog)
                        {
                            // Continue start-up
                            setState(m_state + 1);
                        }
                    }).create());
            // Returning true makes case 1 break, so setState waits for one of the dialog
            // callbacks.
            update = true;
        }
        return update;
    }

    /**
     * Compares dotted version strings part by part, numerically where both parts are numbers.
     */
    private static int compareVersions(String a, String b) {
        // The strings are split on dots, and a missing part counts as "0", so "2.1" equals
        // "2.1.0", and "2.9" is lower than "2.10" because 9 < 10.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String sa = (i < pa.length ? pa[i].trim() : "0");
            String sb = (i < pb.length ? pb[i].trim() : "0");
            int c;
            try {
                // If either part is not a number, or is too long for a long, both parts are
                // compared as strings instead. For example, "1b" against "10" compares 'b' (98)
                // with '0' (48) and returns a positive result.
                c = Long.valueOf(sa).compareTo(Long.valueOf(sb));
            } catch (NumberFormatException ex) {
                c = sa.compareTo(sb);
            }
            if (c != 0)
                return c;
        }
        return 0;
    }

    /**
     * Shows full page interstitial.
     */
    private boolean showInterstitial() {
        // No advert is shown on the wizard path or to premium users. initCapping is called before
        // the "Full" adverts are requested.
        boolean result = false;
        // Show advert to free users, except on first startup
        if (!m_wizard && !isPremium()) {
            initCapping();
            // Get adverts
            ArrayList<Advert> adverts = API.getAdverts(this, "Full");
            // True only when an advert was set up in the interstitial view. The step then waits
            // for onInterstitialClosed.
            result = setupAdvert(R.id.interstitial, adverts, null, false);
            // Show progress if interstitial shown
            if (result) {
                // This bar is hidden again by onInterstitialShown.
                showProgress(true);
            }
        }
        return result;
    }

    @Override
    protected void onInterstitialShown() {
        // Balances the showProgress(true) in showInterstitial.
        showProgress(false);
    }

    @Override
    protected void onInterstitialClosed() {
        // Continue start-up
        setState(m_state + 1);
    }

    /**
     * Starts all background services.
     *
     * @param context Context.
     */
    public static void startServices(Context context) {
        // Register synchronization account
        AccountManager.sync(context);

        // Start and register notifications
        startNotifications(context);

        // Start offline service
        Offline.startService(context);
    }

    /**
     * Starts and register notifications when required.
     *
     * @param context Context.
     */
    public static void startNotifications(Context context) {
        // Start notification service
        Notifications.startService(context);

        // All three notification settings count as enabled when absent; custom news counts as set
        // when its string is non-empty.
        SharedPreferences preferences = Preferences.getSharedPreferences(context);
        boolean digest = preferences.getBoolean("digest", true);
        boolean breaking = preferences.getBoolean("breaking_news", true);
        boolean custom = !preferences.getString("custom_news", "").isEmpty();
        // Wake-up notification id 0 is scheduled when any setting is enabled and cancelled
        // otherwise.
        if (digest || breaking || custom) {
            // Register wake-up notification
            String title = context.getString(R.string.app_name);
            String message = context.getString(R.string.notif_wakeup);
            Intent intent = new Intent(context, SplashActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra(SplashActivity.EXTRA_SOURCE, "wakeup notification");
            // A repeat interval of 0 is passed for this notification, unlike the daily digest
            // below.
            long time = System.currentTimeMillis() + NOTIFICATION_DELAY;
            Notifications.scheduleNotification(context, 0, title,
                    message, intent, time, 0);
        } else {
            // Cancel wake-up notification
            Notifications.cancelNotification(context, 0);
        }
        if (digest) {
            String title = context.getString(R.string.tag_digest);
            String message = context.getString(R.string.notif_wakeup);
            // The HomeActivity intent carries "digest" as arg0 and uses its own URI form as data.
            // It is then nested inside a NotificationService click intent that also carries the
            // source label and the same data.
            Intent _intent = new Intent(context, HomeActivity.class);
            _intent.putExtra("arg0", "digest");
            _intent.setData(Uri.parse(IntentUtils.toUri(_intent)));
            Intent intent = new Intent(context, NotificationService.class);
            intent.setAction("notifs.intent.action.CLICK");
            intent.putExtra("notif.intent.extra.INTENT", _intent);
            intent.putExtra("notif.intent.extra.SOURCE", "news digest notification");
            intent.setData(_intent.getData());
            // Digest notification id 1 is scheduled with a one-day repeat interval starting from
            // the computed trigger time, or cancelled when the digest is off.
            long time = Notifications.computeTriggerAtTime(NOTIFICATION_TIME, AlarmManager.INTERVAL_DAY);
            Notifications.scheduleNotification(context, 1,
                    title, message, intent, time, AlarmManager.INTERVAL_DAY);
        } else {
            // Cancel daily digest notification
            Notifications.cancelNotification(context, 1);
        }
    }

    /**
     * Starts pending intent if any. Go home otherwise.
     */
    private void startIntent() {
        // Destinations are chosen in priority order: an explicit intent first, then a background
        // launch, then the wizard, then home. Every branch finishes the splash activity.
        if (m_intent != null) {
            // Start pending activity
            startActivity(m_intent);
            // Terminate
            finish();
        } else if ("background".equals(m_source)) {
            // Set exit transition
            setWindowAnimations(0, 0, R.anim.activity_open_exit, R.anim.activity_open_enter);
            // Terminate transparently
            finish();
        } else if (m_wizard) {
            // Start wizard
            startActivity(WizardActivity.class);
            // Start transition animation
            overridePendingTransition(R.anim.home_enter, R.anim.home_exit);
            // Terminate
            finish();
        } else {
            // Start home
            startActivity(HomeActivity.class);
            // Start transition animation
            overridePendingTransition(R.anim.home_enter, R.anim.home_exit);
            // Terminate
            finish();
        }
    }

    @Override
    protected void onSavePreferences(SharedPreferences.Editor editor) {
        // Save current time
        editor.putLong("time", System.currentTimeMillis());
        // This stamp is what onCreate checks for on later launches to skip the wizard path.
        super.onSavePreferences(editor);
    }
}
