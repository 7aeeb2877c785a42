/*
 * Shows Mocean (MAST) adverts in a MASTAdView built in the constructor, as an inline banner or
 * rectangle for a non-zero type or as an interstitial for type zero. The constructor records the
 * wanted size in dp. load turns that size into size and min_size request parameters, adds location
 * and app version, registers the listeners and requests an ad with update. Request callbacks show
 * the interstitial when one arrives and report success or failure to AdvertView. The close-button
 * callback hides the interstitial again.
 */
package com.solvarex.sportsrep.advert;

import android.app.Activity;
import android.ext.util.Config;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solvarex.sportsrep.R;
import com.moceanmobile.mast.ImageView;
import com.moceanmobile.mast.MASTAdView;
import com.moceanmobile.mast.MASTAdViewDelegate;

import java.util.Map;

public class MoceanAdvertView extends AdvertView implements MASTAdViewDelegate.ActivityListener, MASTAdViewDelegate.RequestListener {
	public static final String DEFAULT_BANNER_ZONE_ID="0";
	public static final String DEFAULT_INTERSTITIAL_ZONE_ID="0";
	public static final String CUSTOM_BANNER_ZONE_ID="0";
	public static final String CUSTOM_RECTANGLE_ZONE_ID="0";
	private static final String LOG="Mocean";
	private MASTAdView m_adview;
	private int m_width,m_height;
	
// Public methods
	public MoceanAdvertView(Activity context,int type) {
		super(context,27,"Mocean",type);
		m_adview=new MASTAdView(context,type==0);
		if (type!=0) {
// Set-up ad view (sizes in dp)
			switch (getFullType()) {
				case 1:
				DisplayMetrics metrics=getResources().getDisplayMetrics();
				// The banner width is the full screen width in dp: 720 pixels at density 2 gives
				// 360 dp; the height is fixed at 53 dp.
				m_width=(int)(metrics.widthPixels/metrics.density+0.5f);
				m_height=53;
				break;
				case 2:
				m_width=300; m_height=250;
				break;
				case 3:
				m_width=468; m_height=60;
				break;
				case 4:
				m_width=728; m_height=90;
				break;
			}
		}
	}
	public static void getDefaultParams(String[] params,int type) {
		params[0]="unused";
		// The zone id goes in params[1]: type 0 gets the interstitial zone, type 1 the banner zone
		// and other types the rectangle zone.
		params[1]=(type==0)?DEFAULT_INTERSTITIAL_ZONE_ID:((type==1)?CUSTOM_BANNER_ZONE_ID:CUSTOM_RECTANGLE_ZONE_ID);
	}
// Protected methods
	protected View getView() {
		// Interstitials return no view for embedding; onReceivedAd shows them through the ad view
		// itself.
		if (isInterstitial()) return null;
		return m_adview;
	}
	private void setMinSize(MASTAdView adview,int width,int height) {
		adview.getAdRequestParameters().put("min_size_x",width+"");
		adview.getAdRequestParameters().put("min_size_y",height+"");
	}
	private void setMaxSize(MASTAdView adview,int width,int height) {
		adview.getAdRequestParameters().put("size_x",width+"");
		adview.getAdRequestParameters().put("size_y",height+"");
	}
	private void setLocation(MASTAdView adview,Location location) {
		// Without a location, no lat or long parameters are added.
		if (location!=null) {
			adview.getAdRequestParameters().put("lat",location.getLatitude()+"");
			adview.getAdRequestParameters().put("long",location.getLongitude()+"");
		}
	}
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		DisplayMetrics metrics=getResources().getDisplayMetrics();
		// Width fills the parent and only the height is converted from dp, e.g. 53 dp at density 2
		// gives (int)(106.5)=106 px; for an interstitial m_height stays 0, giving a zero height.
		int h=(int)(m_height*metrics.density+0.5f);
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,h);
	}
	protected void load(String siteId,String zoneId) {
		if (Config.API_LEVEL<8) {
			Log.w(LOG,"Android 2.2 required");
			notifyFailure();
		}
		else {
			// parseInt throws NumberFormatException if the zone id is not a number, before any
			// request is made.
			m_adview.setZone(Integer.parseInt(zoneId));
			m_adview.setUseInternalBrowser(false);
			m_adview.setUpdateInterval(0);
			DisplayMetrics metrics=getResources().getDisplayMetrics();
			if (getType()!=0) {
				int w=(int)(m_width*metrics.density+0.5f);
				int h=(int)(m_height*metrics.density+0.5f);
				// Banners get only a maximum, the larger of the dp and px sizes: at density 2 a
				// 360 by 53 dp banner asks for 720 by 106.
				if (getType()==1) {
					if (metrics.density<1) setMaxSize(m_adview,m_width,m_height); else setMaxSize(m_adview,w,h);
				} else {
					// Rectangles get the smaller of dp and px as minimum and the larger as
					// maximum, since px falls below dp only when density is under 1: at density 2,
					// 300 by 250 gives min 300 by 250 and max 600 by 500; at density 0.75, min 225
					// by 188 and max 300 by 250.
					if (metrics.density<1) { setMinSize(m_adview,w,h); setMaxSize(m_adview,m_width,m_height); } else { setMinSize(m_adview,m_width,m_height); setMaxSize(m_adview,w,h); }
				}
			} else {
				int w=(int)(metrics.widthPixels/metrics.density+0.5f);
				int h=(int)(metrics.heightPixels/metrics.density+0.5f);
				// Interstitials ask for at most the screen size, again in whichever unit gives the
				// larger numbers.
				if (metrics.density<1) setMaxSize(m_adview,w,h); else setMaxSize(m_adview,metrics.widthPixels,metrics.heightPixels);
				m_adview.setCloseButtonCustomDrawable(getResources().getDrawable(R.drawable.closebox));
				m_adview.setCloseButtonDelay(0);
				m_adview.setShowCloseButton(true);
			}
			// Built-in detection is off, so the location comes only from getLocation through
			// setLocation.
			m_adview.setLocationDetectionEnabled(false);
			setLocation(m_adview,getLocation());
			String version=android.ext.app.Activity.getPackageInfo(getContext()).versionCode+"";
			m_adview.getAdRequestParameters().put("app_version",version);
			m_adview.setRequestListener(this);
			m_adview.setActivityListener(this);
			// update sends the request only after all parameters and listeners are in place.
			m_adview.update();
		}
	}
	protected void destroy() {
		if (m_adview!=null) destroy(m_adview);
	}
	// Detach GIF decoders from the child image views
	private void destroy(MASTAdView adview) {
		int l=adview.getChildCount();
		for (int i=0;i<l;i++) {
			View child=adview.getChildAt(i);
			// Only direct children are checked; nested image views are not reached.
			if (child instanceof ImageView) {
				((ImageView)child).setImageGifDecoder(null);
			}
		}
	}
// ActivityListener methods
	public boolean onCloseButtonClick(MASTAdView adview) {
		Log.d(LOG,"Ad closed");		
		// The interstitial is closed only while this view has not been destroyed; the callback
		// returns true in every case.
		if (isInterstitial()&&!isDestroyed()) { adview.closeInterstitial(); notifyInterstitialHidden(); }
		return true;
	}
	public void onLeavingApplication(MASTAdView adview) {
	}
	public boolean onOpenUrl(MASTAdView adview,String url) {
		return false;
	}
// RequestListener methods
	public void onReceivedAd(MASTAdView adview) {
		Log.d(LOG,"Ad received");
		// A received interstitial is shown at once unless the view was destroyed meanwhile;
		// success is reported either way.
		if (isInterstitial()&&!isDestroyed()) { adview.showInterstitial(); notifyInterstitialShown(); }
		notifySuccess();
	}
	public void onFailedToReceiveAd(MASTAdView adview,Exception error) {
		Log.d(LOG,"Ad failed ("+error+')');
		notifyFailure();
	}
	public void onReceivedThirdPartyRequest(MASTAdView adview,Map<String,String> parameters,Map<String,String> headers) {
		// Third-party requests are turned into an ordinary failure through onFailedToReceiveAd.
		onFailedToReceiveAd(adview,new Exception("Third party requests are not supported"));
	}
}
