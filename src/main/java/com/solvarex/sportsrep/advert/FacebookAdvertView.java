/*
 * Shows ads from the com.facebook.ads SDK as either a banner inside a FrameLayout or a full-screen
 * interstitial. The constructor picks a banner size from the resolved type. load then creates the
 * matching SDK object with the placement id and registers this class as its listener. The SDK
 * callbacks become the base class's success or failure. Interstitials are shown as soon as they
 * load and are limited by a per-day cap kept in shared preferences.
 */
package com.solvarex.sportsrep.advert;

import android.app.Activity;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.solvarex.sportsrep.cms.API;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FacebookAdvertView extends AdvertView implements AdListener, InterstitialAdListener
{
    // <-- ########## Constants ############################################# -->

    private static final String LOG = "FacebookAds";

    public static final String DEFAULT_BANNER_PHONE_PLACEMENT_ID = "YOUR_BANNER_PHONE_PLACEMENT_ID";
    public static final String DEFAULT_INTERSTITIAL_PHONE_PLACEMENT_ID = "YOUR_INTERSTITIAL_PHONE_PLACEMENT_ID";
    public static final String DEFAULT_NATIVE_PHONE_PLACEMENT_ID = "YOUR_NATIVE_PHONE_PLACEMENT_ID";
    public static final String DEFAULT_BANNER_TABLET_PLACEMENT_ID = "YOUR_BANNER_TABLET_PLACEMENT_ID";
    public static final String DEFAULT_INTERSTITIAL_TABLET_PLACEMENT_ID = "YOUR_INTERSTITIAL_TABLET_PLACEMENT_ID";
    public static final String DEFAULT_NATIVE_TABLET_PLACEMENT_ID = "YOUR_NATIVE_TABLET_PLACEMENT_ID";
    public static final String DEFAULT_RECTANGLE_TABLET_PLACEMENT_ID = "YOUR_RECTANGLE_TABLET_PLACEMENT_ID";

    // <-- ########## Instance variables ##################################### -->

    private FrameLayout m_layout;
    private AdSize m_size;

    private AdView m_adview;
    private InterstitialAd m_interstitial;

    // <-- ########## Class constructor ###################################### -->

    public FacebookAdvertView(Activity activity, int type)
    {
        // Interstitials get no layout, so getView returns null for them and attach does nothing.
        super(activity, FACEBOOK, "Facebook", type);

        // Binding only in non interstitial mode
        if (type != INTERSTITIAL)
        {
            // Get view group
            m_layout = new FrameLayout(getContext());

            // Get banner size
            int fullType = getFullType();
            // Sizes follow getFullType: a BANNER on a large screen becomes FULL_BANNER and, like
            // LEADERBOARD, uses the 90-height banner.
            switch (fullType)
            {
                case BANNER:
                    m_size = AdSize.BANNER_HEIGHT_50;
                    break;
                case RECTANGLE:
                    m_size = AdSize.RECTANGLE_HEIGHT_250;
                    break;
                case FULL_BANNER:
                case LEADERBOARD:
                    m_size = AdSize.BANNER_HEIGHT_90;
                    break;
            }
        }
    }

    // <-- ########## Default parameters ##################################### -->

    public static void getDefaultParams(String[] params, int type)
    {
        // Ids
        params[0] = (type == INTERSTITIAL ? DEFAULT_INTERSTITIAL_PHONE_PLACEMENT_ID : type == BANNER ? DEFAULT_BANNER_PHONE_PLACEMENT_ID : DEFAULT_RECTANGLE_TABLET_PLACEMENT_ID);
        // params[0] picks the placement id by type: the interstitial id, the banner id, or the
        // rectangle id for any other type. There is no second parameter.
        params[1] = null;
    }

    // <-- ########## View management ######################################## -->

    @Override
    protected View getView()
    {
        return m_layout;
    }

    // <-- ########## Advert loading ######################################## -->

    @Override
    protected void load(String adspaceId, String keywords)
    {
        // A capped interstitial is failed before any SDK object is made. The cap check itself
        // counts this request, so skipped attempts still raise the day's count.
        String placementId = adspaceId;

        // Test ad capping
        if (isInterstitial() && isCapping())
        {
            // Void interstitial
            Log.d(LOG, "Ad interstitial skipped");

            // Notify failure
            notifyFailure();

            // Abort
            return;
        }

        if (isInterstitial())
        {
            // Create interstitial
            m_interstitial = new InterstitialAd(getActivity(), placementId);
            m_interstitial.setAdListener(this);
            m_interstitial.loadAd();
        }
        else
        {
            // Create adview
            m_adview = new AdView(getActivity(), placementId, m_size);
            m_adview.setAdListener(this);
            m_adview.loadAd();
        }

        // m_layout exists only for non-interstitial views, so only a created banner is added to
        // it.
        if (m_layout != null)
        {
            m_layout.addView(m_adview);
        }
    }

    @Override
    public void onAdLoaded(Ad ad)
    {
        Log.d(LOG, "Ad loaded");
        // Success is notified before showing. If the timeout already fired, notifySuccess only
        // logs, but the interstitial is still shown.
        notifySuccess();
        if (isInterstitial())
            m_interstitial.show();
    }

    /**
     * Any SDK error becomes notifyFailure, which is ignored if a result was already declared.
     */
    @Override
    public void onError(Ad ad, AdError adError)
    {
        // Log error
        Log.d(LOG, "Ad error: " + adError.getErrorMessage());
        
        // Notify error
        notifyFailure();
    }

    @Override
    public void onInterstitialDisplayed(Ad ad)
    {
        Log.d(LOG, "Ad interstitial displayed");
    }

    @Override
    public void onInterstitialDismissed(Ad ad)
    {
        Log.d(LOG, "Ad interstitial dismissed");
    }

    @Override
    public void onAdClicked(Ad ad)
    {
        Log.d(LOG, "Ad clicked");
    }

    /**
     * Called from detach; releases whichever SDK object load created.
     */
    @Override
    protected void destroy()
    {
        // Test adview
        if (m_adview != null)
            m_adview.destroy();

        // Test interstitial
        if (m_interstitial != null)
            m_interstitial.destroy();
    }
    
    /**
     * Increments today's count on every call, restarts from 1 on a new day or when no date is
     * stored, and saves date and count. The limit comes from API's capping value, and zero or less
     * disables it. Example: with capping 3, the fourth interstitial request of a day gets times 4
     * > 3 and is skipped.
     */
    private boolean isCapping()
    {
        // Update counter
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        int maxTimes = API.getInt("capping");
        SharedPreferences prefs = Preferences.getSharedPreferences(getContext(), "facebook");
        String date = prefs.getString("date", "1970-01-01");
        int times = prefs.getInt("times", 0);
        if (!date.equals(today))
            times = 0;
        ++times;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("date", today);
        editor.putInt("times", times);
        editor.apply();
        
        // Get value
        return (maxTimes > 0 && times > maxTimes);
    }
}
