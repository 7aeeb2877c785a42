// Stand-in for Facebook Audience Network (com.facebook.ads): a banner view. No ad server is
// reachable, so every load ends in onError(NO_FILL), delivered on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
	private final String m_placementId;
	private final AdSize m_size;
	private AdListener m_listener;
	private boolean m_destroyed;

	public AdView(Context context, String placementId, AdSize size) {
		super(context);
		m_placementId = placementId;
		m_size = size;
	}

	public void setAdListener(AdListener listener) {
		m_listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!m_destroyed && m_listener != null) m_listener.onError(AdView.this, AdError.NO_FILL);
			}
		});
	}

	public void destroy() {
		m_destroyed = true;
	}
}
