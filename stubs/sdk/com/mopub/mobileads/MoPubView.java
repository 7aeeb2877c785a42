// Stand-in for the MoPub SDK 1.x (com.mopub.mobileads): a banner view. No ad server is
// reachable, so every load ends in OnAdFailed, delivered on the main looper.
package com.mopub.mobileads;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Only the failure listener is ever called; the autorefresh, location and Facebook settings are
 * ignored, and destroy() only silences pending callbacks.
 */
public class MoPubView extends FrameLayout {
	public interface OnAdLoadedListener {
		void OnAdLoaded(MoPubView view);
	}

	public interface OnAdFailedListener {
		void OnAdFailed(MoPubView view);
	}

	private String m_adUnitId;
	private OnAdLoadedListener m_loadedListener;
	private OnAdFailedListener m_failedListener;
	private boolean m_destroyed;

	public MoPubView(Context context) {
		super(context);
	}

	public void setFacebookSupported(boolean supported) {
	}

	public void setAutorefreshEnabled(boolean enabled) {
	}

	public void setOnAdLoadedListener(OnAdLoadedListener listener) {
		m_loadedListener = listener;
	}

	public void setOnAdFailedListener(OnAdFailedListener listener) {
		m_failedListener = listener;
	}

	public void setAdUnitId(String adUnitId) {
		m_adUnitId = adUnitId;
	}

	public void setLocation(Location location) {
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!m_destroyed && m_failedListener != null) m_failedListener.OnAdFailed(MoPubView.this);
			}
		});
	}

	public void destroy() {
		m_destroyed = true;
	}
}
