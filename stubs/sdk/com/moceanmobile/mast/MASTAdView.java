// Stand-in for the Mocean mobile ad SDK (com.moceanmobile.mast): the ad view. No ad server is
// reachable, so every update() ends in onFailedToReceiveAd, delivered on the main looper.
package com.moceanmobile.mast;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings other than the zone and the listeners are dropped, the activity listener is never
 * called, and showInterstitial and closeInterstitial do nothing.
 */
public class MASTAdView extends FrameLayout {
	private final boolean m_interstitial;
	private final Map<String, String> m_parameters = new HashMap<String, String>();
	private int m_zone;
	private MASTAdViewDelegate.RequestListener m_requestListener;
	private MASTAdViewDelegate.ActivityListener m_activityListener;

	public MASTAdView(Context context, boolean interstitial) {
		super(context);
		m_interstitial = interstitial;
	}

	public Map<String, String> getAdRequestParameters() {
		return m_parameters;
	}

	public void setZone(int zone) {
		m_zone = zone;
	}

	public void setUseInternalBrowser(boolean internal) {
	}

	public void setUpdateInterval(int seconds) {
	}

	public void setCloseButtonCustomDrawable(Drawable drawable) {
	}

	public void setCloseButtonDelay(int seconds) {
	}

	public void setShowCloseButton(boolean show) {
	}

	public void setLocationDetectionEnabled(boolean enabled) {
	}

	public void setRequestListener(MASTAdViewDelegate.RequestListener listener) {
		m_requestListener = listener;
	}

	public void setActivityListener(MASTAdViewDelegate.ActivityListener listener) {
		m_activityListener = listener;
	}

	public void update() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// The zone is used only in the failure message.
				if (m_requestListener != null) m_requestListener.onFailedToReceiveAd(MASTAdView.this, new Exception("No ad (ad network stand-in), zone " + m_zone));
			}
		});
	}

	public void showInterstitial() {
	}

	public void closeInterstitial() {
	}
}
