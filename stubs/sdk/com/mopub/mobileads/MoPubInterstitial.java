// Stand-in for the MoPub SDK 1.x (com.mopub.mobileads): an interstitial. No ad server is
// reachable, so every load ends in OnInterstitialFailed, delivered on the main looper.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
	public interface MoPubInterstitialListener {
		void OnInterstitialLoaded();
		void OnInterstitialFailed();
	}

	private final String m_adUnitId;
	private MoPubInterstitialListener m_listener;
	private boolean m_destroyed;

	public MoPubInterstitial(Activity activity, String adUnitId) {
		m_adUnitId = adUnitId;
	}

	public void setFacebookSupported(boolean supported) {
	}

	public void setListener(MoPubInterstitialListener listener) {
		m_listener = listener;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!m_destroyed && m_listener != null) m_listener.OnInterstitialFailed();
			}
		});
	}

	public boolean isReady() {
		return false;
	}

	/** Shows nothing: no ad is ever ready. */
	public boolean show() {
		return false;
	}

	public void destroy() {
		m_destroyed = true;
	}
}
