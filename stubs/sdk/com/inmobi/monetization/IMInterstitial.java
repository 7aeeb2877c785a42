// Stand-in for the InMobi SDK (com.inmobi.monetization): an interstitial. No ad server is
// reachable, so every load ends in onInterstitialFailed(NO_FILL), delivered on the main looper.
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class IMInterstitial {
	public enum State {
		INIT, LOADING, READY, UNKNOWN
	}

	private final String m_appId;
	private IMInterstitialListener m_listener;
	private State m_state = State.INIT;

	public IMInterstitial(Activity activity, String appId) {
		m_appId = appId;
	}

	public void setIMInterstitialListener(IMInterstitialListener listener) {
		m_listener = listener;
	}

	public void loadInterstitial() {
		m_state = State.LOADING;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				m_state = State.INIT;
				if (m_listener != null) m_listener.onInterstitialFailed(IMInterstitial.this, IMErrorCode.NO_FILL);
			}
		});
	}

	public State getState() {
		return m_state;
	}

	/** Shows nothing: no ad is ever READY. */
	public void show() {
	}
}
