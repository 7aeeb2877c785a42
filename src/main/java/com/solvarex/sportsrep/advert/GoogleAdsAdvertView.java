/*
 * Loads Google Mobile Ads banners and interstitials for an AdvertView. There are three concrete
 * variants, SearchAds, DoubleClick and AdMob, and each supplies its own request, banner and
 * interstitial wrappers. load() builds a request through getAdRequest, adds the location and
 * configures either an interstitial or a banner with the size fixed in the constructor. Each ad
 * gets an _AdListener that routes SDK callbacks back to this instance, where a loaded interstitial
 * is shown, a loaded banner is added to m_layout and success or failure is reported. The private
 * facade interfaces hide the differing SDK classes, but each facade casts the request to its own
 * type, so a subclass must pair a request with matching ad types.
 */
package com.solvarex.sportsrep.advert;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.ext.util.Config;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.search.SearchAdRequest;
import com.google.android.gms.ads.search.SearchAdView;
import com.solvarex.sportsrep.R;

import java.util.ArrayList;

/**
 * Subclasses fix the adId and log id passed to AdvertView and choose which SDK classes the facades
 * wrap.
 */
public abstract class GoogleAdsAdvertView extends AdvertView
  {
  private final static String LOG = "Ads";

  /**
   * Default unit ids that getDefaultParams hands out for adId 1, 31 and 40.
   */
  public static final String DEFAULT_ADMOB_ADUNIT_ID = "a14bfe64c2b8b1a";
  public static final String DEFAULT_AFS_ADUNIT_ID = "mobile-app-solvarex";
  public static final String DEFAULT_DFP_ADUNIT_ID = "/6253334/dfp_showcase/image";

  /**
   * Container returned by getView; it stays null when type is 0, which is why pause and destroy
   * check it first.
   */
  private FrameLayout m_layout;
  /**
   * Banner size chosen from getFullType(); used both for setAdSize and for the pixel size of the
   * banner in m_layout.
   */
  private AdSize m_size;

  /**
   * Private, so only the nested subclasses below can extend this class.
   */
  private GoogleAdsAdvertView(Activity context, int adId, String logId, int type)
    {
    super(context, adId, logId, type);

    if (type != 0)
      {
      m_layout = new FrameLayout(getContext());
      // Maps the full type to a size, e.g. getFullType() 2 gives MEDIUM_RECTANGLE; any value
      // outside 1 to 4 leaves m_size null.
      switch (getFullType())
        {
        case 4:
            m_size = AdSize.LEADERBOARD;
            break;
        case 2:
            m_size = AdSize.MEDIUM_RECTANGLE;
            break;
        case 3:
            m_size = AdSize.FULL_BANNER;
            break;
        case 1:
            m_size = AdSize.BANNER;
            break;
        }
      }
    }

  /**
   * Writes the default unit id into params[0] and null into params[1], so params needs at least
   * two slots; any other adId leaves the array untouched and type is ignored.
   */
  public static void getDefaultParams(int adId, String[] params, int type)
    {
    switch (adId)
      {
      case 40:
        params[0] = DEFAULT_DFP_ADUNIT_ID;
        params[1] = null;
        break;
      case 1:
        params[0] = DEFAULT_ADMOB_ADUNIT_ID;
        params[1] = null;
        break;
      case 31:
        params[0] = DEFAULT_AFS_ADUNIT_ID;
        params[1] = null;
        break;
      }
    }

  @Override
  protected View getView()
    {
    return m_layout;
    }

  @Override
  protected void load(String zoneId, String bfZoneId)
    {
    // Below API level 9 the load fails at once, without creating a request or an ad.
    if (Config.API_LEVEL < 9)
      {
      Log.w(LOG, "Android 2.3 required");
      notifyFailure();
      return;
      }

    _AdRequest request = null;
    // getAdRequest rejects a load by throwing IllegalArgumentException (SearchAds does so for
    // missing keywords, an unknown channel or a repeated intent), which is reported as a failure.
    try
      {
      request = getAdRequest(bfZoneId);
      }
    catch (IllegalArgumentException e)
      {
      // Concatenating with "" turns a null exception message into the text "null" before logging.
      Log.w(LOG, "" + e.getMessage());
      notifyFailure();
      return;
      }

    // Location is applied before branching so both interstitials and banners carry it.
    request.setLocation(getLocation());
    if (isInterstitial())
      {
      _InterstitialAd ad = getInterstitialAd();
      ad.setAdUnitId(zoneId);
      // A fresh listener bound to this exact wrapper is made per load, so each callback knows
      // which ad it belongs to.
      ad.setAdListener(new _AdListener(ad));
      ad.loadAd(request);
      }
    else
      {
      _AdView ad = getAdView();
      ad.setAdSize(m_size);
      ad.setAdUnitId(zoneId);
      ad.setAdListener(new _AdListener(ad));
      // The wrapper is stored as the view's tag so destroy can get it back from m_layout's child
      // view.
      ad.getView().setTag(ad);
      ad.loadAd(request);
      }
    }

  /**
   * Forwards each SDK callback to the matching private handler of the outer instance, together
   * with the wrapper it was created for.
   */
  private class _AdListener extends AdListener
    {
    private _Ad ad;

    public _AdListener(_Ad ad)
      {
      this.ad = ad;
      }

    @Override
    public void onAdLoaded()
      {
      GoogleAdsAdvertView.this._onAdLoaded(ad);
      }

    @Override
    public void onAdFailedToLoad(int errorCode)
      {
      GoogleAdsAdvertView.this._onAdFailedToLoad(ad, errorCode);
      }

    @Override
    public void onAdOpened()
      {
      GoogleAdsAdvertView.this._onAdOpened(ad);
      }

    @Override
    public void onAdClosed()
      {
      GoogleAdsAdvertView.this._onAdClosed(ad);
      }

    @Override
    public void onAdLeftApplication()
      {
      GoogleAdsAdvertView.this._onAdLeftApplication(ad);
      }
    }

  private void _onAdLoaded(_Ad ad)
    {
    Log.d(LOG, "Ad loaded");
    if (ad instanceof _InterstitialAd)
      {
      // Show the ad when it's done loading
      _InterstitialAd _ad = (_InterstitialAd)ad;
      // Interstitials are displayed as soon as they finish loading.
      _ad.show();
      }
    if (ad instanceof _AdView)
      {
      // Add the ad view to layout
      _AdView _ad = (_AdView)ad;
      // The parent check keeps a banner that loads again from being added a second time, since
      // Android's addView throws for a view that already has a parent.
      if (_ad.getView().getParent() == null)
        {
        // Sizes are converted to pixels for the current density, e.g. BANNER (320x50 dp) at
        // density 2 becomes 640x100 px, centered in the frame.
        m_layout.addView(_ad.getView(), new FrameLayout.LayoutParams(m_size.getWidthInPixels(getContext()), m_size.getHeightInPixels(getContext()), Gravity.CENTER));
        }
      }
    // Success is reported for both kinds of ad after the handling above.
    notifySuccess();
    }

  private void _onAdFailedToLoad(_Ad ad, int errorCode)
    {
    Log.d(LOG, "Ad failed");
    // Only banners are destroyed on failure; interstitial wrappers have no destroy method.
    if (ad instanceof _AdView)
      {
      // Destroy the ad view
      _AdView _ad = (_AdView)ad;
      _ad.destroy();
      }
    notifyFailure();
    }

  /**
   * Opening, closing and leaving the app need no handling here.
   */
  private void _onAdOpened(_Ad ad)
    {
    }

  private void _onAdClosed(_Ad ad)
    {
    }

  private void _onAdLeftApplication(_Ad ad)
    {
    }

  @Override
  public void pause()
    {
    // Pausing detaches the view through the inherited detach() only when a banner layout exists;
    // resume only logs.
    Log.d(LOG, "Ad paused");
    if (m_layout != null)
      {
      detach();
      }
    }

  @Override
  public void resume()
    {
    Log.d(LOG, "Ad resumed");
    }

  @Override
  protected void destroy()
    {
    // Assumes the first child of m_layout is a banner view whose tag holds the _AdView set in
    // load; only that child is destroyed.
    if (m_layout != null)
      {
      if (m_layout.getChildCount() > 0)
        {
        _AdView adView = (_AdView)m_layout.getChildAt(0).getTag();
        adView.destroy();
        }
      }
    }

  /**
   * Factories each subclass implements; the returned request type must match what the returned ad
   * wrappers cast to.
   */
  protected abstract _InterstitialAd getInterstitialAd();
  protected abstract _AdView getAdView();
  protected abstract _AdRequest getAdRequest(String bfZoneId);

  /**
   * Operations shared by banner and interstitial wrappers, so load can configure both the same
   * way.
   */
  private interface _Ad
    {
    public void setAdUnitId(String unitId);
    public void setAdListener(AdListener listener);
    public void loadAd(_AdRequest request);
    }

  /**
   * Banner wrapper that also exposes the underlying View for layout and tagging.
   */
  private interface _AdView extends _Ad
    {
    public View getView();
    public void setAdSize(AdSize size);
    public void destroy();
    }

  private interface _InterstitialAd extends _Ad
    {
    public void show();
    }

  /**
   * Request wrapper; each implementation keeps an SDK builder that the ad facades build from at
   * load time.
   */
  private interface _AdRequest
    {
    public void setLocation(Location location);
    }

  // Since the hierarchy and implementation of the different versions
  // of the ad classes is identical, the following facade classes can be used
  private static class AdView_ implements _AdView
    {
    private AdView ad;

    public AdView_(Context context)
      {
      ad = new AdView(context);
      }

    @Override
    public View getView()
      {
      return ad;
      }

    @Override
    public void setAdSize(AdSize size)
      {
      ad.setAdSize(size);
      }

    @Override
    public void setAdUnitId(String adUnitId)
      {
      ad.setAdUnitId(adUnitId);
      }

    @Override
    public void setAdListener(AdListener listener)
      {
      ad.setAdListener(listener);
      }

    @Override
    public void loadAd(_AdRequest request)
      {
      // Casts to AdRequest_, so a request of another wrapper type throws ClassCastException; a new
      // request is built from the builder on each load.
      ad.loadAd(((AdRequest_)request).builder.build());
      }

    @Override
    public void destroy()
      {
      ad.destroy();
      }
    }

  private static class PublisherAdView_ implements _AdView
    {
    private PublisherAdView ad;

    public PublisherAdView_(Context context)
      {
      ad = new PublisherAdView(context);
      }

    @Override
    public View getView()
      {
      return ad;
      }

    @Override
    public void setAdSize(AdSize size)
      {
      // PublisherAdView accepts a list of sizes, so the single size is passed as that list.
      ad.setAdSizes(size);
      }

    @Override
    public void setAdUnitId(String adUnitId)
      {
      ad.setAdUnitId(adUnitId);
      }

    @Override
    public void setAdListener(AdListener listener)
      {
      ad.setAdListener(listener);
      }

    @Override
    public void loadAd(_AdRequest request)
      {
      // Needs a PublisherAdRequest_ and builds the publisher request from its builder.
      ad.loadAd(((PublisherAdRequest_)request).builder.build());
      }

    @Override
    public void destroy()
      {
      ad.destroy();
      }
    }

  private static class SearchAdView_ implements _AdView
    {
    private SearchAdView ad;

    public SearchAdView_(Context context)
      {
      ad = new SearchAdView(context);
      }

    @Override
    public View getView()
      {
      return ad;
      }

    @Override
    public void setAdSize(AdSize size)
      {
      ad.setAdSize(size);
      }

    @Override
    public void setAdUnitId(String adUnitId)
      {
      ad.setAdUnitId(adUnitId);
      }

    @Override
    public void setAdListener(AdListener listener)
      {
      ad.setAdListener(listener);
      }

    @Override
    public void loadAd(_AdRequest request)
      {
      // Needs a SearchAdRequest_ and builds the search request from its builder.
      ad.loadAd(((SearchAdRequest_)request).builder.build());
      }

    @Override
    public void destroy()
      {
      ad.destroy();
      }
    }

  private static class InterstitialAd_ implements _InterstitialAd
    {
    private InterstitialAd ad;

    public InterstitialAd_(Context context)
      {
      ad = new InterstitialAd(context);
      }

    @Override
    public void setAdUnitId(String adUnitId)
      {
      ad.setAdUnitId(adUnitId);
      }

    @Override
    public void setAdListener(AdListener listener)
      {
      ad.setAdListener(listener);
      }

    @Override
    public void loadAd(_AdRequest request)
      {
      // Interstitials use the plain AdRequest_ builder, as AdMob's getAdRequest supplies.
      ad.loadAd(((AdRequest_)request).builder.build());
      }

    @Override
    public void show()
      {
      ad.show();
      }
    }

  private static class PublisherInterstitialAd_ implements _InterstitialAd
    {
    private PublisherInterstitialAd ad;

    public PublisherInterstitialAd_(Context context)
      {
      ad = new PublisherInterstitialAd(context);
      }

    @Override
    public void setAdUnitId(String adUnitId)
      {
      ad.setAdUnitId(adUnitId);
      }

    @Override
    public void setAdListener(AdListener listener)
      {
      ad.setAdListener(listener);
      }

    @Override
    public void loadAd(_AdRequest request)
      {
      // Needs a PublisherAdRequest_, matching DoubleClick's getAdRequest.
      ad.loadAd(((PublisherAdRequest_)request).builder.build());
      }

    @Override
    public void show()
      {
      ad.show();
      }
    }

  private static class AdRequest_ implements _AdRequest
    {
    /**
     * The builder is left reachable so facades can build from it and subclasses can set extra
     * options.
     */
    private AdRequest.Builder builder;

    public AdRequest_()
      {
      builder = new AdRequest.Builder();
      }

    @Override
    public void setLocation(Location location)
      {
      builder.setLocation(location);
      }
    }

  private static class PublisherAdRequest_ implements _AdRequest
    {
    private PublisherAdRequest.Builder builder;

    public PublisherAdRequest_()
      {
      builder = new PublisherAdRequest.Builder();
      }

    @Override
    public void setLocation(Location location)
      {
      builder.setLocation(location);
      }
    }

  private static class SearchAdRequest_ implements _AdRequest
    {
    private SearchAdRequest.Builder builder;

    public SearchAdRequest_()
      {
      builder = new SearchAdRequest.Builder();
      }

    @Override
    public void setLocation(Location location)
      {
      builder.setLocation(location);
      }
    }

  /**
   * Search ad variant with adId 31; its request carries a query, custom channel and colours, and
   * it supports banners only.
   */
  public static class SearchAds extends GoogleAdsAdvertView
    {
    public SearchAds(Activity context, int type)
      {
      super(context, 31, "AdsForSearch", type);
      }

    public static void getDefaultParams(String[] params, int type)
      {
      getDefaultParams(31, params, type);
      }

    /**
     * Static, so one hash is shared by every SearchAds instance; it holds the hash of the last
     * intent that got a request.
     */
    private static int m_hashCode = 0;
    /**
     * Colour table indexes: 0 and 1 gradient, 2 header text, 3 description text, 4 anchor text.
     */
    private final static int[] LIGHT_COLORS = new int[] { 0xFFC0C0C0, 0xFFFFFFFF, 0xFF000000, 0xFF000000, 0xFF089848 };
    private final static int[] DARK_COLORS = new int[] { 0xFF404040, 0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF089848 };

    @Override
    public _AdRequest getAdRequest(String appName)
      {
      SearchAdRequest_ request = new SearchAdRequest_();

      ArrayList<String> keywords = getKeywords();

      // A null or empty keyword list rejects the request, which load turns into a failure.
      if (keywords == null || keywords.size() == 0)
        {
        throw new IllegalArgumentException("Missing keyword");
        }

      // Only the first keyword is used as query
      request.builder.setQuery(keywords.get(0));

      // Custom channel depends on the calling activity
      String channel = "";
      // getCallingActivity() is null when the activity was not started for a result; the empty
      // name then falls to the default case.
      ComponentName caller = getActivity().getCallingActivity();
      String callerName;
      if (caller != null)
        {
        callerName = caller.getShortClassName();
        }
      else
        {
        callerName = "";
        }
      // Picks the channel by the caller's short class name, e.g. ".CloudActivity" gives
      // "FromTagCloud"; any other name rejects the request.
      switch (callerName)
        {
        case ".HomeActivity":
        case ".InterstitialActivity":
            channel = "FromHome";
            break;
        case ".ProfileActivity":
        case ".CloudActivity":
            channel = "FromTagCloud";
            break;
        case ".SearchActivity":
            channel = "FromSearch";
            break;
        default:
            throw new IllegalArgumentException("Unknown channel");
        }

        String teamName = appName;
        if (teamName == null)
          {
          // Falls back to the app_name_compat string with spaces removed, e.g. "My Team" becomes
          // "MyTeam", giving the channel "MyTeam+FromTagCloud".
          teamName = getContext().getString(R.string.app_name_compat).replace(" ", "");
          }

      request.builder.setCustomChannels(teamName + "+" + channel);

      int hashCode = getActivity().getIntent().hashCode();
      // A second load for the same intent object matches the stored hash and is rejected, so load
      // reports a failure.
      if (hashCode == m_hashCode)
        {
        // Skip if the same intent was already handled
        throw new IllegalArgumentException("Skipping refresh");
        }
      // The hash is recorded only after the keyword and channel checks have passed.
      m_hashCode = hashCode;

      int[] colors;
      // A black background selects LIGHT_COLORS; every other colour selects DARK_COLORS.
      if (getBackgroundColor() == Color.BLACK)
        {
        colors = LIGHT_COLORS;
        }
      else
        {
        colors = DARK_COLORS;
        }
      request.builder.setBackgroundGradient(colors[0], colors[1]);
      request.builder.setHeaderTextColor(colors[2]);
      request.builder.setHeaderTextSize(14);
      request.builder.setDescriptionTextColor(colors[3]);
      request.builder.setAnchorTextColor(colors[4]);

      return request;
      }

    @Override
    public _AdView getAdView()
      {
      return new SearchAdView_(getActivity());
      }

    @Override
    public _InterstitialAd getInterstitialAd()
      {
      // This throws from load itself, since only getAdRequest is inside load's try block.
      throw new IllegalArgumentException("SearchAds does not support interstitials");
      }
    }

  /**
   * DoubleClick variant (adId 40) using the publisher classes; bfZoneId is ignored.
   */
  public static class DoubleClick extends GoogleAdsAdvertView
    {
    public DoubleClick(Activity context, int type)
      {
      super(context, 40, "DoubleClick", type);
      }

    public static void getDefaultParams(String[] params, int type)
      {
      getDefaultParams(40, params, type);
      }

    @Override
    public _AdRequest getAdRequest(String bfZoneId)
      {
      return new PublisherAdRequest_();
      }

    @Override
    public _AdView getAdView()
      {
      return new PublisherAdView_(getActivity());
      }

    @Override
    public _InterstitialAd getInterstitialAd()
      {
      return new PublisherInterstitialAd_(getActivity());
      }
    }

  /**
   * AdMob variant (adId 1) using the plain AdView, InterstitialAd and AdRequest classes; bfZoneId
   * is ignored.
   */
  public static class AdMob extends GoogleAdsAdvertView
    {
    public AdMob(Activity context, int type)
      {
      super(context, 1, "AdMob", type);
      }

    public static void getDefaultParams(String[] params, int type)
      {
      getDefaultParams(1, params, type);
      }

    @Override
    public _AdRequest getAdRequest(String bfZoneId)
      {
      return new AdRequest_();
      }

    @Override
    public _AdView getAdView()
      {
      return new AdView_(getActivity());
      }

    @Override
    public _InterstitialAd getInterstitialAd()
      {
      return new InterstitialAd_(getActivity());
      }
    }
  }
