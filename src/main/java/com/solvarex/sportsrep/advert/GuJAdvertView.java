/*
 * Shows ads through the de.guj.ems SDK. load() checks the API level and may take the zone id from
 * the second parameter. It then either broadcasts an Intent to InterstitialSwitchReceiver for an
 * interstitial or builds a GuJEMSAdView banner in m_layout with up to five keywords. The SDK calls
 * back into this class's listener methods, which report success or failure. For interstitials the
 * real listener is parked in a static slot of _GuJEMSAdListener, and only the wrapper travels in
 * the intent, so one interstitial can be pending at a time.
 */
package com.solvarex.sportsrep.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.ext.util.Config;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.solvarex.sportsrep.R;

import de.guj.ems.mobile.sdk.controllers.InterstitialSwitchReceiver;
import de.guj.ems.mobile.sdk.util.SdkUtil;
import de.guj.ems.mobile.sdk.views.GuJEMSAdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GuJAdvertView extends AdvertView implements GuJEMSAdListener
  {
  private final static String LOG = "G+J";

  /**
   * Defaults chosen by getDefaultParams: phone interstitial, phone banner and rectangle zones.
   */
  public static final String DEFAULT_RECTANGLE_ZONE_ID = "16039";
  public static final String DEFAULT_BANNER_PHONE_ZONE_ID  = "16144";
  public static final String DEFAULT_INTERSTITIAL_PHONE_ZONE_ID  = "16146";
  public static final String DEFAULT_BANNER_TABLET_ZONE_ID  = "16148";
  public static final String DEFAULT_INTERSTITIAL_TABLET_ZONE_ID  = "16150";

  /**
   * Banner container returned by getView; it stays null when type is 0.
   */
  private FrameLayout m_layout;

  public GuJAdvertView(Activity context, int type)
    {
    super(context, 29, LOG, type);
    // The SDK receives the application context before any ad view is created.
    SdkUtil.setContext(context.getApplicationContext());

    if (type != 0)
      {
      m_layout = new FrameLayout(getContext());
      }
    }

  /**
   * Type 0 gets the phone interstitial zone, 1 the phone banner zone and any other type the
   * rectangle zone; params[1] is always null.
   */
  public static void getDefaultParams(String[] params, int type)
    {
    if (type == 0)
      {
      params[0] = DEFAULT_INTERSTITIAL_PHONE_ZONE_ID;
      }
    else if (type == 1)
      {
      params[0] = DEFAULT_BANNER_PHONE_ZONE_ID;
      }
    else
      {
      params[0] = DEFAULT_RECTANGLE_ZONE_ID;
      }

    params[1] = null;
    }

  @Override
  protected View getView()
    {
    return m_layout;
    }

  @Override
  protected void load(String zoneId, String bfZoneId)
    {
    // Below API level 8 the load fails at once.
    if (Config.API_LEVEL < 8)
      {
      Log.w(LOG, "Android 2.2 required");
      notifyFailure();
      return;
      }

    // A zone id starting with "http" must equal R.string.baseUrl exactly, or
    // IllegalArgumentException leaves load. The real zone id then comes from bfZoneId, e.g.
    // (baseUrl, "16039") loads zone "16039".
    if (zoneId.startsWith("http"))
      {
      // Only the default server URL is accepted; the zone id then comes from the second param
      String url = zoneId;
      if (!url.equals(getContext().getString(R.string.baseUrl)))
        {
        throw new IllegalArgumentException("Unsupported server URL: " + url);
        }
      zoneId = bfZoneId;
      bfZoneId = null;
      }

    if (bfZoneId != null)
      {
      int pos = bfZoneId.indexOf('/');
      if (pos != -1)
        {
        String bfDimension2 = bfZoneId.substring(0, pos);
        String bfSubzone = bfZoneId.substring(pos + 1);
        }
      }

    if (isInterstitial())
      {
      // A second interstitial load before the first one's callback makes the wrapper constructor
      // throw IllegalStateException out of load.
      GuJEMSAdListener listener = makeSerializable(this);

      Context context = getContext();
      Intent i = new Intent(context, InterstitialSwitchReceiver.class);
      i.putExtra("timeout", 7000);
      i.putExtra("ems_uid", true);
      i.putExtra("ems_geo", false);
      i.putExtra("ems_kw", false);
      i.putExtra("ems_nkw", false);
      i.putExtra("ems_zoneId", zoneId);
      // The same wrapper is registered for success, empty and error, so whichever callback fires
      // first consumes the listener.
      i.putExtra("ems_onAdSuccess", listener);
      i.putExtra("ems_onAdEmpty", listener);
      i.putExtra("ems_onAdError", listener);
      getContext().sendBroadcast(i);
      }

    else
      {
      Map<String, String> attributes = new HashMap<String, String>();
      attributes.put("as", zoneId);

      ArrayList<String> keywords = getKeywords();
      // At most five keywords are sent, each URI-encoded, e.g. seven keywords send only the first
      // five; a null list sends none.
      String[] entries = new String[keywords != null ? Math.min(keywords.size(), 5) : 0];

      for (int i = 0; i < entries.length; i++)
        {
        entries[i] = Uri.encode(keywords.get(i));
        }

      GuJEMSAdView banner = new GuJEMSAdView(getActivity(), attributes, entries, null, R.layout.guj_advert);
      banner.setId(R.id.guj_advert);
      banner.setOnAdSuccessListener(this);
      banner.setOnAdEmptyListener(this);
      banner.setOnAdErrorListener(this);
      // Each banner load adds another child to m_layout, while destroy handles only the first
      // child.
      m_layout.addView(banner);
      }
    }

  @Override
  public void onAdSuccess()
    {
    Log.d(LOG, "Ad success");
    notifySuccess();
    }

  /**
   * An empty ad response counts as a failure.
   */
  @Override
  public void onAdEmpty()
    {
    Log.d(LOG, "Ad empty");
    notifyFailure();
    }

  @Override
  public void onAdError(String msg)
    {
    Log.d(LOG, "Ad error (" + msg + ")");
    notifyFailure();
    }

  @Override
  public void onAdError(String msg, Throwable t)
    {
    Log.d(LOG, "Ad error (" + t + ")");
    notifyFailure();
    }

  @Override
  protected void destroy()
    {
    if (m_layout != null)
      {
      if (m_layout.getChildCount() > 0)
        {
        GuJEMSAdView adView = (GuJEMSAdView)m_layout.getChildAt(0);
        destroy(adView);
        }
      }
    }

  /**
   * Unregisters the banner from its view tree's global layout callbacks.
   */
  private void destroy(GuJEMSAdView adView)
    {
    adView.getViewTreeObserver().removeGlobalOnLayoutListener(adView);
    }

  /**
   * One-shot handoff: the constructor fills the static slot and the first callback empties it, so
   * the real listener is called at most once per wrapper.
   */
  private static class _GuJEMSAdListener implements GuJEMSAdListener
    {
    private static GuJEMSAdListener LISTENER = null;

    public _GuJEMSAdListener(GuJEMSAdListener listener)
      {
      if (LISTENER != null)
        {
        throw new IllegalStateException("Listener already exists");
        }
      LISTENER = listener;
      }

    /**
     * Takes and clears the stored listener; a second call throws, which each callback catches and
     * logs instead of forwarding.
     */
    private GuJEMSAdListener getListener()
      {
      GuJEMSAdListener listener = LISTENER;
      if (listener == null)
        {
        throw new IllegalStateException("Listener already called");
        }

      LISTENER = null;
      return listener;
      }

    @Override
    public void onAdSuccess()
      {
      try
        {
        GuJEMSAdListener listener = getListener();
        listener.onAdSuccess();
        }
      catch (IllegalStateException e)
        {
        Log.e(LOG, "Unexpected onAdSuccess() call");
        }
      }

    @Override
    public void onAdEmpty()
      {
      try
        {
        GuJEMSAdListener listener = getListener();
        listener.onAdEmpty();
        }
      catch (IllegalStateException e)
        {
        Log.e(LOG, "Unexpected onAdEmpty() call");
        }
      }

    @Override
    public void onAdError(String msg)
      {
      try
        {
        GuJEMSAdListener listener = getListener();
        listener.onAdError(msg);
        }
      catch (IllegalStateException e)
        {
        Log.e(LOG, "Unexpected onAdError() call: " + msg);
        }
      }

    @Override
    public void onAdError(String msg, Throwable t)
      {
      try
        {
        GuJEMSAdListener listener = getListener();
        listener.onAdError(msg, t);
        }
      catch (IllegalStateException e)
        {
        Log.e(LOG, "Unexpected onAdError() call: " + t.toString());
        }
      }
    }

  /**
   * Wraps the listener in a _GuJEMSAdListener, filling its static slot.
   */
  private static GuJEMSAdListener makeSerializable(GuJEMSAdListener listener)
    {
    return new _GuJEMSAdListener(listener);
    }
  }
