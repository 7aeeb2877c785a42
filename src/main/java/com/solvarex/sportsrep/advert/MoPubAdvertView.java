/*
 * Shows MoPub adverts either as a banner-style MoPubView or as a full-screen interstitial, chosen
 * by the type given to the constructor. A non-zero type creates the MoPubView with autorefresh off
 * and stores its pixel size. Type zero leaves the view null, and load then creates a
 * MoPubInterstitial instead. The interstitial is kept in a field so its load callback can show it
 * and destroy can release it. Listener callbacks log the event and report success or failure to
 * the AdvertView base class.
 */
package com.solvarex.sportsrep.advert;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

public class MoPubAdvertView extends AdvertView implements MoPubInterstitial.MoPubInterstitialListener,MoPubView.OnAdLoadedListener,MoPubView.OnAdFailedListener {
	private static final String LOG="MoPub";
	public static final String DEFAULT_BANNER_ADUNIT_ID="YOUR_MOPUB_BANNER_ADUNIT_ID";
	public static final String DEFAULT_INTERSTITIAL_ADUNIT_ID="YOUR_MOPUB_INTERSTITIAL_ADUNIT_ID";
	public static final String DEFAULT_RECTANGLE_ADUNIT_ID="YOUR_MOPUB_RECTANGLE_ADUNIT_ID";
	public static final String HTML_BANNER_ADUNIT_ID="YOUR_MOPUB_HTML_BANNER_ADUNIT_ID";
	public static final String HTML_RECTANGLE_ADUNIT_ID="YOUR_MOPUB_RECTANGLE_ADUNIT_ID";
	public static final String HTML_LEADERBOARD_ADUNIT_ID="YOUR_MOPUB_HTML_LEADERBOARD_ADUNIT_ID";
	public static final String HTML_INTERSTITIAL_ADUNIT_ID="YOUR_MOPUB_HTML_INTERSTITIAL_ADUNIT_ID";
	public static final String MRAID_BANNER_ADUNIT_ID="YOUR_MOPUB_MRAID_BANNER_ADUNIT_ID";
	public static final String MRAID_INTERSTITIAL_ADUNIT_ID="YOUR_MOPUB_MRAID_INTERSTITIAL_ADUNIT_ID";
	private MoPubView m_adview;
	private MoPubInterstitial m_interstitial;
	private int m_width,m_height;
	
// Public methods
	public MoPubAdvertView(Activity context,int type) {
		super(context,17,"MoPub",type);
		if (type!=0) {
// Set-up ad view
			m_adview=new MoPubView(getActivity());
			m_adview.setFacebookSupported(false);
			m_adview.setAutorefreshEnabled(false);
			m_adview.setOnAdLoadedListener(this);
			m_adview.setOnAdFailedListener(this);
			int w=0,h=0;
			// Full types 1 to 4 map to dp sizes; any other value leaves a 0 by 0 view.
			switch (getFullType()) {
				case 1: w=320; h=50; break;
				case 2: w=300; h=250; break;
				case 3: w=468; h=60; break;
				case 4: w=728; h=90; break;
			}
			DisplayMetrics metrics=getResources().getDisplayMetrics();
			// Rounded dp to pixels: at density 2 a 300 by 250 rectangle becomes (int)(600.5)=600
			// by (int)(500.5)=500 pixels.
			m_width=(int)(w*metrics.density+0.5f);
			m_height=(int)(h*metrics.density+0.5f);
		}
	}
	public static void getDefaultParams(String[] params,int type) {
		// Type 0 maps to the interstitial unit, type 1 to the banner unit and every other type to
		// the rectangle unit.
		params[0]=(type==0)?HTML_INTERSTITIAL_ADUNIT_ID:((type==1)?HTML_BANNER_ADUNIT_ID:HTML_RECTANGLE_ADUNIT_ID);
		params[1]=null;
	}
// Protected methods
	protected View getView() {
		return m_adview;
	}
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Interstitials fill the parent; banners use the pixel size computed in the constructor.
		int w=(isInterstitial()?ViewGroup.LayoutParams.MATCH_PARENT:m_width);
		int h=(isInterstitial()?ViewGroup.LayoutParams.MATCH_PARENT:m_height);
		return new FrameLayout.LayoutParams(w,h,Gravity.CENTER);
	}
	protected void load(String adUnitId,String key) {
		if (m_adview==null) {
			m_interstitial=new MoPubInterstitial(getActivity(),adUnitId);
			m_interstitial.setFacebookSupported(false);
			m_interstitial.setListener(this);
			m_interstitial.load();
		} else {
			m_adview.setAdUnitId(adUnitId);
			// The location is set on each request, just before the ad is loaded.
			m_adview.setLocation(getLocation());
			m_adview.loadAd();
		}
	}
	protected void destroy() {
		// Listeners are detached after each ad object is destroyed, so these callbacks are no
		// longer registered with it.
		if (m_interstitial!=null) {
			m_interstitial.destroy();
			m_interstitial.setListener(null);
		}
		if (m_adview!=null) {
			m_adview.destroy();
			m_adview.setOnAdLoadedListener(null);
			m_adview.setOnAdFailedListener(null);
		}
	}
// MoPubInterstitialListener methods
	public void OnInterstitialLoaded() {
		// isReady decides whether the interstitial is shown at once and success reported;
		// otherwise the load counts as a failure.
		if (m_interstitial.isReady()) {
			Log.d(LOG,"Ad interstitial ready");
			m_interstitial.show();
			notifySuccess();
		} else {
			Log.d(LOG,"Ad interstitial not ready");
			notifyFailure();
		}
	}
	public void OnInterstitialFailed() {
		Log.d(LOG,"Ad interstitial failed");
		notifyFailure();
	}
// OnAdLoadedListener methods
	public void OnAdLoaded(MoPubView adview) {
		Log.d(LOG,"Ad loaded");
		notifySuccess();
	}
// OnAdFailedListener methods
	public void OnAdFailed(MoPubView adview) {
		Log.d(LOG,"Ad failed");
		notifyFailure();
	}
}
