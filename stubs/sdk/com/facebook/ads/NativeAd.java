// Stand-in for Facebook Audience Network (com.facebook.ads): a native ad. No ad server is
// reachable, so every load ends in onError(NO_FILL) on the main looper and the ad holds no content.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

public class NativeAd implements Ad {
	public static class Image {
		private final String m_url;

		public Image(String url) {
			m_url = url;
		}

		public String getUrl() {
			return m_url;
		}
	}

	public static class Rating {
		private final double m_value, m_scale;

		public Rating(double value, double scale) {
			m_value = value;
			m_scale = scale;
		}

		public double getValue() {
			return m_value;
		}

		public double getScale() {
			return m_scale;
		}
	}

	private final String m_placementId;
	private AdListener m_listener;
	private ImpressionListener m_impressionListener;

	public NativeAd(Context context, String placementId) {
		m_placementId = placementId;
	}

	public void setAdListener(AdListener listener) {
		m_listener = listener;
	}

	public void setImpressionListener(ImpressionListener listener) {
		m_impressionListener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (m_listener != null) m_listener.onError(NativeAd.this, AdError.NO_FILL);
			}
		});
	}

	public String getAdTitle() {
		return null;
	}

	public String getAdBody() {
		return null;
	}

	public String getAdSocialContext() {
		return null;
	}

	public String getAdCallToAction() {
		return null;
	}

	public Image getAdCoverImage() {
		return null;
	}

	public Image getAdIcon() {
		return null;
	}

	public Rating getAdStarRating() {
		return null;
	}

	/**
	 * Empty in this stub. The SDK tracks clicks and impressions on the registered view, so here
	 * the impression listener is never called.
	 */
	public void registerViewForInteraction(View view, List<View> clickables) {
	}

	public void unregisterView() {
	}
}
