// Stand-in for the Mocean mobile ad SDK (com.moceanmobile.mast): MASTAdView callbacks.
package com.moceanmobile.mast;

import java.util.Map;

/**
 * The stub MASTAdView calls only onFailedToReceiveAd; the other callbacks never fire.
 */
public interface MASTAdViewDelegate {
	interface ActivityListener {
		boolean onCloseButtonClick(MASTAdView adView);
		void onLeavingApplication(MASTAdView adView);
		boolean onOpenUrl(MASTAdView adView, String url);
	}

	interface RequestListener {
		void onReceivedAd(MASTAdView adView);
		void onFailedToReceiveAd(MASTAdView adView, Exception exception);
		void onReceivedThirdPartyRequest(MASTAdView adView, Map<String, String> properties, Map<String, String> parameters);
	}
}
