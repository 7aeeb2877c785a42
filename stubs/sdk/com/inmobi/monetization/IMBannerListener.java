// Stand-in for the InMobi SDK (com.inmobi.monetization): banner callbacks.
package com.inmobi.monetization;

import java.util.Map;

/**
 * This IMBanner only ever calls onBannerRequestFailed.
 */
public interface IMBannerListener {
	void onBannerRequestSucceeded(IMBanner banner);
	void onBannerRequestFailed(IMBanner banner, IMErrorCode errorCode);
	void onLeaveApplication(IMBanner banner);
	void onShowBannerScreen(IMBanner banner);
	void onDismissBannerScreen(IMBanner banner);
	void onBannerInteraction(IMBanner banner, Map<String, String> params);
}
