/*
 * Shows InMobi adverts either as a fixed-size banner or as an interstitial, depending on the type
 * passed to the constructor. A non-zero type builds and configures an IMBanner up front and stores
 * its size in pixels. Type zero leaves the banner null, and load then creates a new IMInterstitial
 * for each request instead. Both ad kinds call back into this object through the listener methods,
 * which log the event and report success, failure, or interstitial show and hide to the AdvertView
 * base class. The constructor must run before load, since load branches on whether the banner
 * exists.
 */
package com.solvarex.sportsrep.advert;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.inmobi.commons.AnimationType;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.Map;

public class InMobiAdvertView extends AdvertView implements IMBannerListener, IMInterstitialListener {
	public static final String DEFAULT_BANNER_APP_ID="YOUR_INMOBI_APP_ID";
	public static final String DEFAULT_INTERSTITIAL_APP_ID="YOUR_INMOBI_APP_ID";
	private static final String LOG="[InMobi]-"+InMobi.getVersion();
	private IMBanner m_adview;
	private int m_width,m_height;
	
// Public methods
	public InMobiAdvertView(Activity context,int type) {
		super(context,14,"InMobi",type);
// Initialize InMobi SDK
		InMobi.initialize(getActivity(),"dummy");
		if (type!=0) {
// Set-up ad view (InMobi ad unit size and banner size in dp)
			int size=-1,w=0,h=0;
			// The full type picks both the SDK size code and the dp size; any other value leaves
			// size at -1 and a 0 by 0 view.
			switch (getFullType()) {
				case 1: size=15; w=320; h=50; break;
				case 2: size=10; w=300; h=250; break;
				case 3: size=12; w=468; h=60; break;
				case 4: size=11; w=728; h=90; break;
			}
			DisplayMetrics metrics=getResources().getDisplayMetrics();
			// Converts dp to pixels with rounding: at density 1.5 a 320 by 50 banner becomes
			// (int)(480.5)=480 by (int)(75.5)=75 pixels.
			m_width=(int)(w*metrics.density+0.5f);
			m_height=(int)(h*metrics.density+0.5f);
			m_adview=new IMBanner(getActivity(),"dummy",size); // app id is set in load
			m_adview.setAnimationType(AnimationType.ANIMATION_OFF);
			m_adview.setRefreshInterval(-1);
			m_adview.setIMBannerListener(this);
		}
	}
	public static void getDefaultParams(String[] params,int type) {
		// The same default app id is returned for every type, and params[1] is cleared.
		params[0]=DEFAULT_BANNER_APP_ID;
		params[1]=null;
	}
// Protected methods
	protected View getView() {
		return m_adview;
	}
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new FrameLayout.LayoutParams(m_width,m_height,Gravity.CENTER);
	}
	protected void load(String appId, String key) {
		// The location is set on the SDK before either ad kind is requested.
		InMobi.setCurrentLocation(getLocation());
		if (m_adview==null) {
			// A new interstitial is created on every call; its result comes back through
			// onInterstitialLoaded or onInterstitialFailed.
			IMInterstitial interstitial=new IMInterstitial(getActivity(),appId);
			interstitial.setIMInterstitialListener(this);
			interstitial.loadInterstitial();
		} else {
			m_adview.setAppId(appId);
			m_adview.loadBanner();
		}
	}
	protected void destroy() {
		if (m_adview!=null) {
			m_adview.stopLoading();
			m_adview.destroy();
		}
	}
// IMBannerListener methods
	public void onBannerRequestSucceeded(IMBanner adview) {
		Log.d(LOG,"Ad banner succeeded");
		notifySuccess();
	}
	public void onBannerRequestFailed(IMBanner adview,IMErrorCode errorCode) {
		Log.d(LOG,"Ad banner failed (error="+errorCode+')');
		notifyFailure();
	}
	public void onLeaveApplication(IMBanner adview) {
	}
	public void onShowBannerScreen(IMBanner adview) {
		Log.d(LOG,"Ad banner shown");
	}
	public void onDismissBannerScreen(IMBanner adview) {
		Log.d(LOG,"Ad banner dismissed");
	}
	public void onBannerInteraction(IMBanner adview,Map<String,String> params) {
	}
// IMInterstitialListener methods
	public void onInterstitialLoaded(IMInterstitial interstitial) {
		// A loaded interstitial is shown at once only in the READY state; any other state is
		// reported as a failure.
		if (interstitial.getState()==IMInterstitial.State.READY) {
			Log.d(LOG,"Ad interstitial ready");
			interstitial.show();
			notifySuccess();
		} else {
			Log.d(LOG,"Ad interstitial not ready");
			notifyFailure();
		}
	}
	public void onInterstitialFailed(IMInterstitial interstitial,IMErrorCode errorCode) {
		Log.d(LOG,"Ad interstitial failed (error="+errorCode+')');
		notifyFailure();
	}
	public void onLeaveApplication(IMInterstitial interstitial) {
	}
	/**
	 * Show and hide are reported separately from the success already sent when the interstitial
	 * loaded.
	 */
	public void onShowInterstitialScreen(IMInterstitial interstitial) {
		Log.d(LOG,"Ad interstitial shown");
		notifyInterstitialShown();
	}
	public void onDismissInterstitialScreen(IMInterstitial interstitial) {
		Log.d(LOG,"Ad interstitial dismissed");
		notifyInterstitialHidden();
	}
	public void onInterstitialInteraction(IMInterstitial interstitial,Map<String,String> params) {
	}
}
