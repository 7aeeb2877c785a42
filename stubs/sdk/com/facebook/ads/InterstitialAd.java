// Stand-in for Facebook Audience Network (com.facebook.ads): an interstitial. No ad server is
// reachable, so every load ends in onError(NO_FILL), delivered on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private final String m_placementId;
	private InterstitialAdListener m_listener;
	private boolean m_destroyed;

	public InterstitialAd(Context context, String placementId) {
		m_placementId = placementId;
	}

	public void setAdListener(InterstitialAdListener listener) {
		m_listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!m_destroyed && m_listener != null) m_listener.onError(InterstitialAd.this, AdError.NO_FILL);
			}
		});
	}

	/** Nothing is loaded, so nothing shows: returns false. */
	public boolean show() {
		return false;
	}

	public void destroy() {
		m_destroyed = true;
	}
}
