// Stand-in for the InMobi SDK (com.inmobi.monetization): interstitial callbacks.
package com.inmobi.monetization;

import java.util.Map;

/**
 * This IMInterstitial only ever calls onInterstitialFailed, with NO_FILL.
 */
public interface IMInterstitialListener {
	void onInterstitialLoaded(IMInterstitial interstitial);
	void onInterstitialFailed(IMInterstitial interstitial, IMErrorCode errorCode);
	void onLeaveApplication(IMInterstitial interstitial);
	void onShowInterstitialScreen(IMInterstitial interstitial);
	void onDismissInterstitialScreen(IMInterstitial interstitial);
	void onInterstitialInteraction(IMInterstitial interstitial, Map<String, String> params);
}
