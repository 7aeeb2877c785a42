// Stand-in for the InMobi SDK (com.inmobi.monetization): a banner view. No ad server is
// reachable, so every load ends in onBannerRequestFailed(NO_FILL), delivered on the main looper.
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.inmobi.commons.AnimationType;

public class IMBanner extends FrameLayout {
	private String m_appId;
	private IMBannerListener m_listener;
	private boolean m_destroyed;

	public IMBanner(Activity activity, String appId, int adSize) {
		super(activity);
		m_appId = appId;
	}

	public void setAnimationType(AnimationType type) {
	}

	public void setRefreshInterval(int seconds) {
	}

	public void setIMBannerListener(IMBannerListener listener) {
		m_listener = listener;
	}

	public void setAppId(String appId) {
		m_appId = appId;
	}

	public void loadBanner() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!m_destroyed && m_listener != null) m_listener.onBannerRequestFailed(IMBanner.this, IMErrorCode.NO_FILL);
			}
		});
	}

	public void stopLoading() {
	}

	public void destroy() {
		m_destroyed = true;
	}
}
