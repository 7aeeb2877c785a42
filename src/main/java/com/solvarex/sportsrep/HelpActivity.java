/*
 * Shows a help screen built from a preference resource and holds static helpers for the Helpshift
 * support library. initialize installs the library once per Application and registers a callback
 * that supplies device metadata. showFAQs and showConversation build a config for each call
 * through getConfig, which also sets the user's name, email and identifier and logs any stored
 * crash report. getMetadata collects account, display, memory, device, location and advert details
 * for both paths.
 */
package com.solvarex.sportsrep;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.ext.location.LocationManager;
import android.ext.net.HttpUtils;
import android.ext.support.DisplayCompat;
import android.ext.util.Log;
import android.ext.util.RootTools;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.util.DisplayMetrics;

import com.torvotro.phoenix.Phoenix;
import com.helpshift.HSCallable;
import com.helpshift.Helpshift;
import com.solvarex.sportsrep.accounts.Account;
import com.solvarex.sportsrep.accounts.AccountManager;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Advert;
import com.solvarex.sportsrep.stats.Stats;

import java.util.HashMap;

public class HelpActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.help);

        Preference pref;

        pref = findPreference("faq");
        pref.setOnPreferenceClickListener(this);
        // The rate entry is kept only when the market app is installed.
        if (!BaseActivity.isMarketInstalled(this)) {
            removePreference("rate");
        }

        pref = findPreference("feedback");
        // The feedback entry's intent is pointed at the API's feedback url.
        pref.getIntent().setData(Uri.parse(API.getUrl("feedback")));

        // The apps entry opens a store search for the publisher name, or is removed without the
        // market app.
        if (BaseActivity.isMarketInstalled(this)) {
            pref = findPreference("apps");
            pref.getIntent().setData(Uri.parse("http://play.google.com/store/search?q=pub:" + getString(R.string.app_publisher)));
        } else {
            removePreference("apps");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Stats.onOpenSettings("help");
    }

    /*
     * Helpshift
     */

    public static void initialize(Application app) {
        final Context context = app.getApplicationContext();

        HashMap<String, Object> config = new HashMap<String, Object>();
        config.put("enableInAppNotification", true);
        config.put("notificationIcon", R.drawable.notif_icon);

        Helpshift.install(app, context.getString(R.string.helpshift_api_key), context.getString(R.string.helpshift_domain), context.getString(R.string.helpshift_app_id), config);

        Helpshift.setMetadataCallback(new HSCallable() {
            @Override
            public HashMap call() {
                return getMetadata(context, null, null);
            }
        });
    }

    /**
     * Builds the per-call support config. It also changes global Helpshift user state on each
     * call, setting the name and email only when an account exists.
     */
    private static HashMap getConfig(Context context, String origin, String[] tags) {
        HashMap config = new HashMap();
        config.put("gotoConversationAfterContactUs", false);
        config.put("enableContactUs", Helpshift.ENABLE_CONTACT_US.ALWAYS);
        config.put("requireEmail", false);
        config.put("hs-custom-metadata", getMetadata(context, origin, tags));

        Account account = AccountManager.getAccount(context);
        if (account != null) {
            Helpshift.setNameAndEmail(account.firstName + " " + account.lastName, account.email);
        }
        Helpshift.setUserIdentifier(API.getUserId());

        String error = Log.getCrashReport();
        if (error != null) {
            com.helpshift.Log.e("ERROR", error);
        }
        return config;
    }

    /**
     * Booleans are stored as strings through + "". Location and advert fields are added only when
     * available, and advert data only when the context is a BaseActivity.
     */
    private static HashMap getMetadata(Context context, String origin, String[] tags) {
        HashMap metadata = new HashMap();

        Account account = AccountManager.getAccount(context);
        DisplayMetrics metrics = DisplayCompat.getRealMetrics(context);
        String vmVersion = System.getProperty("java.vm.version", "1.0");
        // Cast to int, then reported in MiB: 268435456 bytes becomes 256.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();

        metadata.put("packageId", API.getPackageId());
        metadata.put("regionId", API.getRegionId());
        metadata.put("accountId", (account != null ? account.id : null));
        metadata.put("phoenixId", Phoenix.id(context));
        metadata.put("layout", Config.isTablet(context) ? "tablet" : "smartphone");
        metadata.put("screenSize", metrics.widthPixels + "x" + metrics.heightPixels);
        metadata.put("density", metrics.density);
        // A VM version starting with '2' or higher is reported as ART, anything else as dalvik.
        metadata.put("vm", vmVersion.charAt(0) >= '2' ? "ART" : "dalvik");
        metadata.put("maxMemory", maxMemory / (1024 * 1024));
        metadata.put("premium", BaseActivity.isSubscribed(context) + "");
        metadata.put("adblock", HttpUtils.isBlackListed("a.admob.com") + "");
        metadata.put("root", RootTools.isRootAvailable() + "");

        Location location = LocationManager.getLocation(context);
        if (location != null) {
            metadata.put("latitude", location.getLatitude());
            metadata.put("longitude", location.getLongitude());
        }

        Advert advert;
        if (context instanceof BaseActivity) {
            advert = ((BaseActivity) context).getAdvert();
        } else {
            advert = null;
        }
        if (advert != null) {
            metadata.put("advertiserId", advert.id);
            metadata.put("info1", advert.info1);
            metadata.put("info2", advert.info2);
        }
        if (origin != null) {
            metadata.put("origin", origin);
        }
        if (tags != null) {
            metadata.put("hs-tags", tags);
        }
        return metadata;
    }

    public static void showFAQs(Activity activity, String origin) {
        HashMap config = getConfig(activity, origin, null);
        Helpshift.showFAQs(activity, config);
    }

    public static void showConversation(Activity activity, String origin) {
        // Conversations opened here are always tagged "advertising".
        HashMap config = getConfig(activity, origin, new String[]{"advertising"});
        Helpshift.showConversation(activity, config);
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        // Only "faq" is acted on; true is returned for every preference.
        switch (pref.getKey()) {
            case "faq":
                showFAQs(this, "faq");
                break;
        }
        return true;
    }
}
