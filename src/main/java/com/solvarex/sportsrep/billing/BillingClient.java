/*
 * Contract for in-app billing: callers check support, refresh or buy products with a listener for
 * the async outcome, ask about ownership by product key, then close.
 */
package com.solvarex.sportsrep.billing;

import android.ext.app.Activity;

public interface BillingClient
{
	public static final String SUBSCRIPTION = "subscription";
	public static final String PREMIUM = "premium";
	public static final String PROMOTION = "promo2";
	public static final String PROMOTION_OLD = "promo";
	
	public boolean isSupported();
	public void refresh(BillingListener l);
	public void purchase(Activity activity, String product, boolean subscription, BillingListener l);
	public boolean isPurchased(String key);
	public void close();
}
