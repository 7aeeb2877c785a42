// Stand-in for Facebook Audience Network (com.facebook.ads): impression callback.
package com.facebook.ads;

public interface ImpressionListener {
	void onLoggingImpression(Ad ad);
}
